package cz.dorvezo.ali;

import android.os.AsyncTask;

/**
 * AsyncTask base of the app's background tasks.
 */
public abstract class AliAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
}
