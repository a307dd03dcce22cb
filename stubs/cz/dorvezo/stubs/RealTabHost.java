// Stands in for the phone's tab host (host set-up, not app code): Robolectric's own shadows never
// start tab activities; these shadows let MainTabActivity host its tabs as a phone would.
package cz.dorvezo.stubs;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.LocalActivityManager;
import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.widget.TabHost;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Host set-up, not app code: Robolectric's own shadows of TabActivity, TabHost, TabSpec and
 * ActivityGroup keep tabs in a list and never start their activities, and the framework's
 * LocalActivityManager needs parts of ActivityThread that Robolectric lacks. The empty shadows
 * below let the framework's real tab host run, and ShadowLocalActivityManager runs each tab's
 * activity through Robolectric's ActivityController, with the tab activity as its parent, as a
 * phone would.
 */
public class RealTabHost {
	@Implements(TabActivity.class)
	public static class ShadowRealTabActivity extends ShadowActivity {
	}

	@Implements(TabHost.class)
	public static class ShadowRealTabHost extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class ShadowRealTabSpec {
	}

	@Implements(ActivityGroup.class)
	public static class ShadowRealActivityGroup extends ShadowActivity {
	}

	@Implements(LocalActivityManager.class)
	public static class ShadowLocalActivityManager {
		@RealObject private LocalActivityManager mReal;
		private final Map<String, ActivityController<? extends Activity>> mChildren = new LinkedHashMap<String, ActivityController<? extends Activity>>();
		private String mCurrentId;
		private boolean mResumed;

		/**
		 * A call with an id that already has an activity reuses it and ignores the new intent. The
		 * framework's LocalActivityManager delivers a changed intent to the activity as a new
		 * intent, or destroys and restarts the activity.
		 */
		@Implementation
		protected Window startActivity(String id, Intent intent) {
			ActivityController<? extends Activity> child = mChildren.get(id);
			if (child == null) {
				try {
					child = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
				} catch (ClassNotFoundException e) {
					throw new IllegalArgumentException(e);
				}
				Shadows.shadowOf(child.get()).setParent((Activity)ReflectionHelpers.getField(mReal, "mParent"));
				mChildren.put(id, child);
				child.create().start().postCreate(null);
			}
			if (!id.equals(mCurrentId)) {
				ActivityController<? extends Activity> current = mCurrentId == null ? null : mChildren.get(mCurrentId);
				if (current != null && mResumed) current.pause();
				mCurrentId = id;
				if (mResumed) child.resume();
			}
			return child.get().getWindow();
		}

		@Implementation
		protected Activity getCurrentActivity() {
			return mCurrentId == null ? null : mChildren.get(mCurrentId).get();
		}

		@Implementation
		protected String getCurrentId() {
			return mCurrentId;
		}

		@Implementation
		protected Activity getActivity(String id) {
			ActivityController<? extends Activity> child = mChildren.get(id);
			return child == null ? null : child.get();
		}

		/**
		 * Nothing is restored here, and saveInstanceState always returns null, so tabs never get
		 * their saved state back. The framework's LocalActivityManager saves each tab's state and
		 * restores it in dispatchCreate.
		 */
		@Implementation
		protected void dispatchCreate(Bundle state) {
		}

		@Implementation
		protected Bundle saveInstanceState() {
			return null;
		}

		@Implementation
		protected void dispatchResume() {
			mResumed = true;
			if (mCurrentId != null) mChildren.get(mCurrentId).resume();
		}

		@Implementation
		protected void dispatchPause(boolean finishing) {
			if (mResumed && mCurrentId != null) mChildren.get(mCurrentId).pause();
			mResumed = false;
		}

		@Implementation
		protected void dispatchStop() {
			for (ActivityController<? extends Activity> child : mChildren.values()) child.stop();
		}

		@Implementation
		protected void dispatchDestroy(boolean finishing) {
			for (ActivityController<? extends Activity> child : mChildren.values()) child.destroy();
			mChildren.clear();
			mCurrentId = null;
		}
	}
}
