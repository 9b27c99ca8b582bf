package com.esri.android.VRMobile;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.Time;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.esri.android.VRMobile.model.StationDetail;
import com.esri.android.VRMobile.model.TrainInfo;
import com.esri.android.VRMobile.services.VRUtilitesService;

import java.net.URISyntaxException;
import java.util.Iterator;
import java.util.concurrent.RejectedExecutionException;

/**
 * Shows one station's train list, fetched once from VRUtilitesService and kept across
 * configuration changes. Station names are looked up by code in the launching intent's extras,
 * which are forwarded to every activity started from here.
 */
public class VRStationDetailActivity extends ListActivity implements AdapterView.OnItemClickListener, View.OnClickListener {
  private static final String TAG = "VRStationDetailActivity";
  private ProgressDialog pd;
  private ListView lv;
  private Bundle extras;
  private State state;
  private StationDetail stationDetail;
  private String stationGuid;

  /** Called when the activity is first created. */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.stations_detail);
    // show loading progress dialog
    pd = ProgressDialog.show(this, "", getString(R.string.message_loading_station_detail), true, false);
    // station guid
    Intent intent = getIntent();
    if (intent != null) {
      stationGuid = intent.getStringExtra("guid");
      extras = intent.getExtras();
    }
        
    // show station icon
    WebImageView imageView = (WebImageView) findViewById(R.id.webImage);
    imageView.setPlaceholderImage(R.drawable.default_station);
    // The guid fills the image URL template; a null guid is formatted into it as well.
    imageView.setImageUrl(String.format(getString(R.string.station_image_url), stationGuid));
    
    lv = getListView(); 
    // Holds data only after a configuration change. In that case the service is not bound again.
    stationDetail = (StationDetail) getLastNonConfigurationInstance();
    if (stationDetail == null) {
      state = new State();
      // asynchronous call to get Station Detail
      bindService(new Intent(this, VRUtilitesService.class), state.svcConn, BIND_AUTO_CREATE);
      state.attach(this);
    } else {
      // populate the view with existing data
      populateView();
    }
    
    //listeners for list item click
    lv.setOnItemClickListener(this);
    
    Button showStationOnMapButton = (Button)findViewById(R.id.show_on_map_btn);
    showStationOnMapButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        // The guid goes out as the "guid" extra with action 6; this activity then closes.
        launchActivity("com.esri.android.VRMobile", "com.esri.android.VRMobile.VRMobileActivity", stationGuid, 
            6);
        finish();
      }
    });
  }
  public void onServiceConnected() {
    try {
      // The detail is requested for this guid. Either exception is logged and reported.
      state.serviceBinder.getStationDetail(state, stationGuid);
    } catch (RejectedExecutionException e) {
      Log.e(TAG, null, e);
      reportError();
    } catch (URISyntaxException e) {
      Log.e(TAG, null, e);
      reportError();
    }
  }

  /**
   * Takes the progress dialog down and tells that the station's trains are not available.
   */
  public void reportError() {
    pd.dismiss();
    Toast.makeText(this, R.string.train_rss_not_available_or_empty, Toast.LENGTH_LONG).show();
  }
  
  /**
   * Populates the user interface with data from the station detail.
   */
  private void populateView() {
    // set header station name
    ((TextView)findViewById(R.id.header_station_name)).setText(stationDetail.getTitle());
    
    //direction buttons
    (findViewById(R.id.station_direction_from)).setOnClickListener(this);
    (findViewById(R.id.station_direction_to)).setOnClickListener(this);

    // populate list
    lv.setAdapter(new TrainInfoListAdapter(this, 0, stationDetail.getTrainList()));
    // The list sits inside a ScrollView, so its height is fixed explicitly to show every row
    // without scrolling.
    setListViewHeightBasedOnChildren(lv);

    // Posted so the scroll happens after the pending layout that applies the new list height.
    findViewById(R.id.scrollView).post(new Runnable() {
      public void run() {
        if (!stationDetail.getTrainList().isEmpty()) {
          //set active position
          Time now = new Time();
          now.setToNow();
          // Stays 0 when no train qualifies, so the scroll then targets the first row.
          int nextTrain = 0;
          for(int i=0; i< stationDetail.getTrainList().size(); i++) {
            TrainInfo train = stationDetail.getTrainList().get(i);
            if ( "0".equalsIgnoreCase(train.getCompleted()) &&     
                  !"".equalsIgnoreCase(train.getScheduledTime()) &&
                  train.getScheduledTime() != null) {
              String[] st = train.getScheduledTime().split(":");
              // Only hours and minutes are used, so "08:15" becomes 815 and a seconds field is
              // ignored. It is compared with the current time as 24-hour HHMM, for example 09:30
              // as 930.
              int ScheduledTime = Integer.parseInt(st[0] + st[1]);
              int currentTime = Integer.parseInt(String.valueOf(now.format("%H%M")));
              if (currentTime < ScheduledTime) {
                nextTrain = i;
                break;
              }
            }
          }
          //resize scrollView
          View listItem = lv.getAdapter().getView(0, null, lv);
          listItem.measure(0,0);
          int itemHeight = listItem.getMeasuredHeight();
          View header = findViewById(R.id.include1);
          header.measure(0,0);
          int headerHeight = header.getMeasuredHeight();
          Display display = getWindowManager().getDefaultDisplay();
          int displayHeight = display.getHeight();
          View contents = findViewById(R.id.scrollView);
          ((ScrollView)contents).smoothScrollTo(0,itemHeight * nextTrain - ((displayHeight - headerHeight) / 2)); 
        }
      }
    });       
    
    pd.dismiss();   
    // Checked after the progress dialog is dismissed, so the empty-list message is what remains
    // visible.
    if (stationDetail.getTrainList().isEmpty()) {
      new AlertDialog.Builder(this).setMessage(R.string.train_list_is_empty).setNeutralButton(R.string.close, null)
          .show();
    }
  }
  private void launchActivity(String pkg, String className, String guidValue, int action) {
    Intent newIntent = new Intent();
    newIntent.setPackage(pkg);
    newIntent.setClassName(pkg, className);
    // All incoming extras, including the code-to-name entries, are forwarded. Then guid and action
    // are overwritten when given.
    newIntent.putExtras(extras);
    if (guidValue != null) {
      newIntent.putExtra("guid", guidValue);
    }
    // An action of -1 means no "action" extra is sent.
    if (action != -1) {
      newIntent.putExtra("action", action);
    }
    startActivity(newIntent);
  }
  
  /**
   * Helper method for dynamically setting the height of a list view based on how many child views exist in a given list view.
   * 
   * @param listView
   *          the list view of train details
   */
  public static void setListViewHeightBasedOnChildren(ListView listView) {
    ListAdapter listAdapter = listView.getAdapter();
    if (listAdapter == null || listAdapter.getCount() <= 0){
        return;
    }

    View listItem = listAdapter.getView(0, null, listView);
    listItem.measure(0, 0);
    // Every row is assumed to be as tall as the first. measure(0, 0) measures it with an
    // unspecified size.
    int totalHeight = listItem.getMeasuredHeight() * listView.getCount();
    
    ViewGroup.LayoutParams params = listView.getLayoutParams();
    // Adds the dividers between rows plus a fixed 15 px. For example, 10 rows of 60 px with 2 px
    // dividers give 600 + 18 + 15 = 633.
    params.height = totalHeight + (listView.getDividerHeight() * (listAdapter.getCount() - 1)) + 15;
    listView.setLayoutParams(params);
  }
  
  public Object onRetainNonConfigurationInstance() {
    return (stationDetail);
  }
  @Override
  protected void onRestart() {
    super.onRestart();
    // the detail may still be loading, or have failed
    if (stationDetail != null) {
      populateView();
    }
  }
  protected void onDestroy() {
    super.onDestroy();
    pd.dismiss();
    // state is only set when this instance bound the service; a recreated instance binds its own
    if (state != null) {
      state.attach(null);
      unbindService(state.svcConn);
    }
  }
  public void setStationDetails(StationDetail station) {
    this.stationDetail = station;
    //populate special stations text
    Iterator<TrainInfo> itrain = stationDetail.getTrainList().iterator();
    while(itrain.hasNext()) {
      TrainInfo train = itrain.next();
      // Replaces each station code with the name stored under that code in the extras. The result
      // is null when there is no such key.
      train.setFromStation(extras.getString(train.getFromStation()));
      train.setToStation(extras.getString(train.getToStation()));
    }
    populateView();
  }
  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    launchActivity("com.esri.android.VRMobile", "com.esri.android.VRMobile.VRTrainDetailActivity", 
        stationDetail.getTrainList().get(position).getGuid(), -1);    
  }
  public void onClick(View v) {
    //launch vrmobileactivity with station title
    launchActivity("com.esri.android.VRMobile", "com.esri.android.VRMobile.VRMobileActivity", stationDetail.getTitle(),
                     v.getId() == R.id.station_direction_from ? 1 : 2);
  }
  
  // /-----------------------Menu Handling------------------------
  /**
   * Adds a menu with menu items to this activity's action bar.
   * 
   * @param menu
   *          information about this activity's menu options.
   * @return true if the menu was rendered successfully, false otherwise.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    new MenuInflater(this).inflate(R.menu.main_menu, menu);
    return super.onCreateOptionsMenu(menu);
  }

  /**
   * Launches the appropriate activity based on the user's interactions with this activity's menu.
   * 
   * @param featureId
   *          the panel from whence the user selected an item.
   * @param item
   *          the item that the user selected.
   * @return the item's processing status.
   */
  @Override
  public boolean onMenuItemSelected(int featureId, MenuItem item) {
    
      // Every branch, and any unmatched id, returns true.
      if (item.getItemId() == R.id.directions) {
      launchActivity("com.esri.android.VRMobile", "com.esri.android.VRMobile.VRMobileActivity", null, 0);
    } else if (item.getItemId() == R.id.mylocation) {
      launchActivity("com.esri.android.VRMobile", "com.esri.android.VRMobile.VRMobileActivity", null, 3);
    } else if (item.getItemId() == R.id.settings) {
      Intent intent = new Intent().setClass(this, VRMobilePreferenceActivity.class);
      // Request code 0 is the one onActivityResult checks.
      startActivityForResult(intent, 0);
    } else if (item.getItemId() == R.id.info){     
      Intent intent = new Intent().setClass(this, VRMobileInfoActivity.class);
      startActivity(intent);
      
    } else if (item.getItemId() == R.id.search) {
      launchActivity("com.esri.android.VRMobile", "com.esri.android.VRMobile.VRMobileActivity", null, -1);
    } 
    return true;
 }
  
  /**
   * Logs a debugging message upon the user exiting the Settings view and returning to this activity.
   * 
   * @param requestCode
   *          the request's code.
   * @param resultCode
   *          the result's code.
   * @param data
   *          any data associated with the result.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    if (requestCode == 0) {
      Log.d(TAG, "Preference updated");
    }
  }
}
