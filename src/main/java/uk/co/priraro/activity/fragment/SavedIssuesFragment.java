/*
 * Lists saved editions through a loader on the saved-editions URI, and opens the back-issue
 * archive when there are none. Editions can be deleted from a confirmation dialog or a context
 * menu. Both start the IssueCleanUp service and register cleanupReceiver for its end broadcast,
 * which shows a toast and refreshes the list. The receiver is unregistered in onPause.
 */
package uk.co.priraro.activity.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import androidx.loader.content.Loader;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.Toast;

import com.newrelic.agent.android.instrumentation.SQLiteInstrumentation;

import uk.co.priraro.Economist;
import uk.co.priraro.R;
import uk.co.priraro.activity.Archive;
import uk.co.priraro.activity.Content;
import uk.co.priraro.activity.adapter.SavedBackIssueAdapter;
import uk.co.priraro.provider.EconomistProvider;
import uk.co.priraro.service.IssueCleanUp;
import uk.co.priraro.util.IssueUtils;
import uk.co.priraro.util.Log;

public class SavedIssuesFragment extends AbstractIssuesFragment {
   

   /**
    * Handles the cleanup-end broadcast; the audio extra, false when absent, chooses which deletion
    * toast is shown.
    */
   private BroadcastReceiver cleanupReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
         boolean isAudioOnly = intent.getBooleanExtra("uk.co.priraro.extras.AUDIO", false);
         Toast.makeText(context, isAudioOnly ? R.string.toast_audio_only_issue_deleted : R.string.toast_issue_deleted,
                 Toast.LENGTH_LONG).show();
         update();
      }
   };

   /**
    * Shared by the button and the empty-load case; the display_back_issues extra asks Archive to
    * show back issues.
    */
   private static final Intent getBackIssue(Activity activity) {
      Intent intent = new Intent(activity, Archive.class);
      intent.putExtra("display_back_issues", true);
      return intent;
   }

   @Override
   protected int getMainViewId() {
      return R.layout.fragment_saved_issues;
   }

   @Override
   protected void onInflate(View view) {
      Button showAllBackIssues = (Button) view.findViewById(R.id.show_all_back_issues);
      showAllBackIssues.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            Activity activity = getActivity();
            // The activity can be null once the fragment is detached, so the launch is skipped
            // then.
            if (activity != null) {
               startActivity(getBackIssue(activity));
            }
         }
      });
   }

   @Override
   public Loader<Cursor> onCreateLoader(int id, Bundle args) {
      // The loader id and args are ignored; every loader this fragment creates queries the saved
      // editions.
      switchFragment();
      return createCursorLoader(Economist.SavedEditions.URI);
   }

   @Override
   public void onLoadFinished(
           Loader<Cursor> loader, Cursor adapter) {
      // No saved editions means the archive is opened instead; the cursor is still handed to super
      // afterwards.
      if (adapter.getCount() == 0) {
         Activity activity = getActivity();
         if (activity != null) {
            startActivity(getBackIssue(activity));
         }
      }
      super.onLoadFinished(loader, adapter);
   }

   @Override
   public void onActivityCreated(Bundle savedInstanceState) {
      super.onActivityCreated(savedInstanceState);

      // Starts with a null cursor, since the rows arrive through the loader set up at the end of
      // this method.
      adapter = new SavedBackIssueAdapter(getActivity(), null);
      ((SavedBackIssueAdapter) adapter).setEditionHandler(new SavedBackIssueAdapter.EditionHandler() {
         @Override
         public void load(Long id) {
            startActivity(Content.getIntent(id));
         }

         @Override
         public void deleteSavedIssued(Long id) {
            Activity activity = getActivity();
            if (activity != null) {
               AlertDialog d = createDeleteDialog(activity, id);
               d.show();
            }
         }

         @Override
         public void registerForContextMenu(ImageView image) {
            SavedIssuesFragment.this.registerForContextMenu(image);
         }
      });
      setListAdapter(adapter);
      // Remove the list divider
      getListView().setDividerHeight(0);
      // Loader id 0 with this fragment as callbacks, which leads to onCreateLoader above.
      getLoaderManager().initLoader(0, null, this);

   }

   @Override
   public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
      // The view tag must hold the publication date as a String; untagged views get no menu.
      Object obj = v.getTag();
      if (obj != null) {
         String publicationDate = (String) obj;
         super.onCreateContextMenu(menu, v, menuInfo);

         boolean hasAudio = hasAudio(publicationDate);
         menu.setHeaderTitle(IssueUtils.formatToEconomistDateFormat(publicationDate));
         // Both delete items have order Menu.NONE (0) and Cancel has order 1;
         // onContextItemSelected dispatches on these orders, not on ids, because every item uses
         // the view's id.
         menu.add(Menu.NONE, v.getId(), Menu.NONE, "Delete text and audio").setIntent(IssueCleanUp.getIntent(publicationDate));
         if (hasAudio) {
            // The audio-only option appears only when hasAudio finds at least one audio row.
            menu.add(Menu.NONE, v.getId(), Menu.NONE, "Delete audio only").setIntent(IssueCleanUp.createIntent(publicationDate, true));
         }
         menu.add(Menu.NONE, v.getId(), Menu.NONE + 1, "Cancel");
      }
   }

   /**
    * Queries the provider's SQLite database directly through a ContentProviderClient, counting
    * section_articles rows with section_audio_status above -1 whose edition has the given
    * publication date.
    */
   private boolean hasAudio(String publicationDate) {

      ContentProviderClient client = getContentResolver().acquireContentProviderClient(Economist.IssueEdition.URI);
      // getLocalContentProvider returns the provider object only when it runs in this process,
      // which the cast relies on.
      EconomistProvider provider = (EconomistProvider) client.getLocalContentProvider();
      SQLiteDatabase dataBase = provider.getDataBase();
      String[] selectionArgs = new String[] { publicationDate };
      Cursor cursor;
      if (!(dataBase instanceof SQLiteDatabase)) {
         cursor = dataBase.rawQuery(
                 "select section_audio_status from section_articles where section_audio_status>-1 AND edition_id in (select _id from issue_edition where publication_date=?);",
                 selectionArgs);
      } else {
         // Sends the same query through New Relic's SQLiteInstrumentation, so it is recorded by
         // that agent.
         cursor = SQLiteInstrumentation.rawQuery(dataBase,
                 "select section_audio_status from section_articles where section_audio_status>-1 AND edition_id in (select _id from issue_edition where publication_date=?);",
                 selectionArgs);
      }
      // The client is released before the cursor is read; the cursor is closed only after
      // counting.
      client.release();

      // Audio counts as present when at least one section row matches.
      int count = cursor.getCount();
      cursor.close();
      // For example, two sections with statuses 0 and 1 give a count of 2, so the result is true;
      // all statuses at -1 give 0, so false.
      return count > 0;
   }

   @Override
   public boolean onContextItemSelected(MenuItem item) {
      boolean handled = true;

      // Order 0 means either delete option, 1 means Cancel, and any other order goes to the
      // superclass.
      int id = item.getOrder();
      switch (id) {
      // Delete text and audio, or audio only
         case 0:
            // Registered before the service starts, so the end broadcast can reach the receiver.
            registerCleanUpReceiver();
            // The item's intent is the IssueCleanUp request attached when the menu was built.
            getApplicationContext().startService(item.getIntent());
            break;
         // Cancel
         case 1:
            break;
         default:
            handled = super.onContextItemSelected(item);
            break;
      }
      return handled;
   }

   private AlertDialog createDeleteDialog(final Activity activity, final Long id) {

      AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
      // Cancelable, so back or an outside touch dismisses it without deleting, just like No.
      dialogBuilder.setCancelable(true);
      
      // Configure dialog views
      View view = LayoutInflater.from(activity).inflate(R.layout.delete_dialog, null);
      // The inflated delete_dialog view is used as the title and holds the audio checkbox.
      dialogBuilder.setCustomTitle(view);
      final CheckBox deleteAudioCheckbox = (CheckBox) view.findViewById(R.id.delete_audio_checkbox);
      
      // Configure dialog buttons behaviour
      dialogBuilder.setNegativeButton("No", new DialogInterface.OnClickListener() {

         @Override
         public void onClick(DialogInterface dialog, int which) {
            // DO NOTHING
         }
      });
      dialogBuilder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {

         @Override
         public void onClick(DialogInterface dialog, int which) {
            // Delete current EDITION 
            boolean deleteAudio = deleteAudioCheckbox.isChecked();
            // Registered directly on the activity, not through registerCleanUpReceiver; onPause
            // unregisters it the same way.
            activity.registerReceiver(cleanupReceiver, IssueCleanUp.CLEAN_UP_END_FILTER);
            // Cleanup is requested by edition id, with the checkbox choosing whether audio is
            // deleted too.
            activity.startService(IssueCleanUp.createIntent(id.longValue(), deleteAudio));
         }

      }).create();
      
      return dialogBuilder.create();
   }

   private void registerCleanUpReceiver() {
      try {
         // Failures are only logged; the service is still started by the caller.
         getActivity().registerReceiver(cleanupReceiver, IssueCleanUp.CLEAN_UP_END_FILTER);
      } catch (Exception e) {
         Log.w("Download Service Receiver is not being correctly registered");
      }
   }

   @Override
   public void onPause() {
      try {
         // unregisterReceiver throws if the receiver was never registered, which happens when no
         // deletion was started; that case is caught and logged.
         getActivity().unregisterReceiver(cleanupReceiver);
      } catch (Exception e) {
         Log.w("Download Service Receiver is not being correctly registered");
      }
      super.onPause();
   }
}
