/*
 * Lists the articles of one section, taken from a SectionArticlesDao cursor, showing each row's
 * fly and headline. A tapped row's _id is passed to the host activity through
 * ArticleSelectionCallback. Touching the outside area dismisses the fragment through
 * FragmentOnTouchDismisser. The cursor is opened in onActivityCreated, after onCreateView has
 * created the list, and closed in onDestroyView.
 */
package uk.co.priraro.activity.fragment;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import androidx.cursoradapter.widget.SimpleCursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import uk.co.priraro.R;
import uk.co.priraro.activity.fragment.helpers.FragmentOnTouchDismisser;
import uk.co.priraro.provider.dao.SectionArticlesDao;

public class OtherArticlesFragment extends EconomistFragment {

   public static final String SECTION_ID = "section_id";
   private Cursor articleCursor;
   private ListView articleList;
   private ArticleSelectionCallback selectionCallback;

   @Override
   public void onAttach(Activity activity) {
      super.onAttach(activity);

      // A host that does not implement the callback fails at attach time, with the activity named
      // in the message.
      try {
         selectionCallback = (ArticleSelectionCallback) activity;
      } catch (ClassCastException e) {
         throw new ClassCastException(activity.toString() + " must implement ArticleSelectionCallback");
      }

   }

   public static OtherArticlesFragment newInstance(long sectionId) {
      OtherArticlesFragment frag = new OtherArticlesFragment();
      Bundle args = new Bundle();
      args.putLong(SECTION_ID, sectionId);
      frag.setArguments(args);

      return frag;
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

      // The container is ignored and no null check is made, unlike the issue fragments.
      View layout = inflater.inflate(R.layout.fragment_other_articles, null, false);

      setupOutsideAreaDismisser(layout);

      articleList = (ListView) layout.findViewById(R.id.other_articles_list);
      articleList.setOverScrollMode(View.OVER_SCROLL_NEVER);

      return layout;
   }

   private void setupOutsideAreaDismisser(View layout) {
      View outsideArea = layout.findViewById(R.id.other_articles_outside_area);
      FragmentOnTouchDismisser outsideAreaDismisser = new FragmentOnTouchDismisser(this);
      outsideArea.setOnTouchListener(outsideAreaDismisser);
   }

   @Override
   public void onActivityCreated(Bundle inState) {
      super.onActivityCreated(inState);

      long sectionId = getArguments().getLong(SECTION_ID);
      // Runs after onCreateView, so articleList already exists when the adapter is set.
      articleCursor = new SectionArticlesDao(context).getSectionArticlesCursor(sectionId);
      articleList.setAdapter(createAdapter());
      articleList.setOnItemClickListener(new OnArticleSelectionListener());
   }

   @Override
   public void onDestroyView() {
      super.onDestroyView();
      // Setting the field to null after closing keeps a later onDestroyView from closing the same
      // cursor again.
      if (articleCursor != null) {
         articleCursor.close();
         articleCursor = null;
      }
   }

   private SimpleCursorAdapter createAdapter() {
      String[] columns = new String[]{"fly", "headline"};
      // Maps columns to views in pairs: "fly" to other_articles_fly and "headline" to
      // other_articles_headline. Flag 0 registers no content observer.
      SimpleCursorAdapter adapter = new SimpleCursorAdapter(context, R.layout.list_item_other_articles, articleCursor, columns,
              new int[]{R.id.other_articles_fly, R.id.other_articles_headline}, 0);

      return adapter;
   }

   private class OnArticleSelectionListener implements AdapterView.OnItemClickListener {

      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
         // Move the cursor to the clicked row before reading its _id column
         articleCursor.moveToPosition(position);
         // For example, tapping the fourth row (position 3) reads the _id of cursor row 3.
         long articleId = articleCursor.getLong(articleCursor.getColumnIndex("_id"));
         selectionCallback.moveToArticle(articleId);
      }
   }

   /**
    * Implemented by the host activity, which onAttach checks; it receives the _id of the tapped
    * article.
    */
   public interface ArticleSelectionCallback {
      public void moveToArticle(long articleId);
   }
}
