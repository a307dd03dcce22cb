/*
 * Abstract cursor adapter for a list sorted on one column, showing a letter header above the first
 * row of each alphabet section. An AlphabetIndexer over the sorted column maps positions to
 * sections; it is built on the first changeCursor, so a cursor must be set before rows are drawn.
 * Each row layout needs a view with id section, either a ViewStub expanded on first use into a
 * view holding a header TextView or an already-expanded view. Subclasses add their own row fields
 * by overriding the two-argument getViewHolder.
 */
package cz.dorvezo.components;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.AlphabetIndexer;
import android.widget.ResourceCursorAdapter;
import android.widget.SectionIndexer;
import android.widget.TextView;

import cz.dorvezo.softphone.R;

public abstract class SectionCursorAdapter extends ResourceCursorAdapter implements SectionIndexer {
  public class ViewHolder {
    public View section;
    public TextView header;

    protected ViewHolder() {}
  }

  private AlphabetIndexer mIndexer;
  private final int mSortedColumnIndex;

  /**
   * The holder is cached in the row's tag, so a recycled view reuses it and its expanded section.
   */
  protected ViewHolder getViewHolder(View root) {
    ViewHolder vh = (ViewHolder) root.getTag();
    if (vh != null) return vh;
    vh = getViewHolder(root, new ViewHolder());
    root.setTag(vh);
    return vh;
  }

  /**
   * An override filling more fields still has to set section, which getView relies on.
   */
  protected ViewHolder getViewHolder(View root, ViewHolder vh) {
    vh.section = root.findViewById(R.id.section);
    return vh;
  }

  public SectionCursorAdapter(Context context, int layout, int sortedColumnIndex) {
    // Starts with no cursor; changeCursor supplies one and builds the indexer.
    super(context, layout, null);
    mSortedColumnIndex = sortedColumnIndex;
  }

  @Override
  public View getView (int pos, View inView, ViewGroup parent) {
    View v = super.getView(pos, inView, parent);
    ViewHolder vh = getViewHolder(v);
    int section = getSectionForPosition(pos);
    // With rows "Adam", "Anna", "Bob", positions 0 and 2 start the A and B sections and show a
    // header, while position 1 hides it.
    if (pos == getPositionForSection(section)) {
      // The first header for a row expands the stub and stores the result in the holder, so later
      // uses of that recycled row only toggle visibility; header is found only at expansion.
      if (vh.section instanceof ViewStub) {
        vh.section = ((ViewStub) vh.section).inflate();
        vh.header = (TextView) vh.section.findViewById(R.id.header);
      } else vh.section.setVisibility(View.VISIBLE);
      vh.header.setText((String) mIndexer.getSections()[section]);
    } else {
      vh.section.setVisibility(View.GONE);
    }
    return v;
  }

  @Override
  public void changeCursor (Cursor cursor) {
    // The first call builds the indexer with the default sections; later calls keep those sections
    // and only swap the cursor.
    if (mIndexer == null) {
      changeCursor(cursor, null);
      return;
    }
    super.changeCursor(cursor);
    mIndexer.setCursor(cursor);
  }

  public void changeCursor (Cursor cursor, CharSequence sections) {
    if (TextUtils.isEmpty(sections))
      sections = " ABCDEFGHIJKLMNOPQRSTUVWXYZ";
    super.changeCursor(cursor);
    mIndexer = new AlphabetIndexer(cursor,
      mSortedColumnIndex,
      sections
    );
  }

  public int getPositionForSection (int section) {
    return mIndexer.getPositionForSection(section);
  }

  public int getSectionForPosition (int position) {
    return mIndexer.getSectionForPosition(position);
  }

  public Object[] getSections() {
    return mIndexer.getSections();
  }
}
