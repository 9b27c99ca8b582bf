package com.esri.android.VRMobile;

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

import com.esri.android.VRMobile.model.StationInfo;
import com.esri.android.VRMobile.model.TrainDetail;
import com.esri.android.VRMobile.services.VRUtilitesService;

import java.net.URISyntaxException;
import java.util.Iterator;
import java.util.concurrent.RejectedExecutionException;

/**
 * Shows one train's stops, fetched once from VRUtilitesService and kept across configuration
 * changes. Station names come from the launching intent's extras, keyed by station code.
 */
public class VRTrainDetailActivity extends ListActivity implements AdapterView.OnItemSelectedListener, AdapterView.OnItemClickListener {
	private static final String TAG = "VRTrainDetailActivity";
	private ProgressDialog pd;
	private ListView lv;
	private Bundle extras;
	private State state;
	private TrainDetail trainDetails;
	private String trainGuid;
	
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.train_detail);
		pd = ProgressDialog.show(this, "", getString(R.string.message_loading_train_detail), true, false);
		// train guid
		Intent intent = getIntent();
		if (intent != null) {
			trainGuid = intent.getStringExtra("guid");
			extras = intent.getExtras();
		}
		
		lv = getListView();
		// Non-null only after a configuration change. In that case the view is filled at once and
		// the service is not bound.
		trainDetails = (TrainDetail) getLastNonConfigurationInstance();
		if (trainDetails == null) {
			state = new State();
			bindService(new Intent(this, VRUtilitesService.class), state.svcConn, BIND_AUTO_CREATE);
			state.attach(this);
		} else {
			// populate the view with existing data
			populateView();
		}
		//listeners
		lv.setOnItemClickListener(this);
		
		Button showTrainOnMapButton = (Button)findViewById(R.id.show_on_map_btn);
		showTrainOnMapButton.setOnClickListener(new View.OnClickListener() { 
			  @Override
			  public void onClick(View v) {
			    Log.i(TAG, trainGuid);
			    
					// The train guid goes out as the "guid" extra with action 5; this activity
					// then finishes.
					launchActivity("com.esri.android.VRMobile", "com.esri.android.VRMobile.VRMobileActivity", trainGuid, 
							5);
					finish();
			  }
		});
	}
	
	public void onServiceConnected() {
		try {
			// Requests the detail for this guid. Either exception is logged and reported.
			state.serviceBinder.getTrainDetail(state, trainGuid);
		} catch (RejectedExecutionException e) {
			Log.e(TAG, null, e);
			reportError();
		} catch (URISyntaxException e) {
			Log.e(TAG, null, e);
			reportError();
		}
	}

	/**
	 * Takes the progress dialog down and tells that the train's details are not available.
	 */
	public void reportError() {
		pd.dismiss();
		Toast.makeText(this, R.string.train_rss_not_available_or_empty, Toast.LENGTH_LONG).show();
	}

  /**
   * Populates the user interface with data from the train detail.
   */
	private void populateView() {
		// header
		((TextView) findViewById(R.id.header_train_name)).setText(trainDetails.getTitle());
		
		//Is Canceled ?
		boolean isCancelled = false;
		// Status "5" is shown as cancelled instead of a delay.
		if("5".equalsIgnoreCase(trainDetails.getStatus())) {
		  isCancelled = true;
		}
		
		//lateness
		Integer lateness = 0;
		try {
      // Integer division by 60, so "150" gives 2. Any value that fails to parse, including null,
      // shows as 0.
      lateness = (Integer.valueOf(Integer.parseInt(trainDetails.getLateness())) / 60);
    } catch (Exception e) {
      lateness = 0;
    }
    
    if(isCancelled) {
      ((TextView) findViewById(R.id.header_train_delay)).setText(getString(R.string.status_canceled));
    } else {
      ((TextView) findViewById(R.id.header_train_delay)).setText(String.format(getString(R.string.train_detail_delay), lateness));
    }

		//from-to
		String fromStation = extras.getString(trainDetails.getStartStation());
		// Either name is null when the extras have no entry for that code. In that case the
		// fallback text is used, with the nulls formatted in.
		String toStation = extras.getString(trainDetails.getEndStation());
		if (fromStation != null && toStation != null) {
			((TextView) findViewById(R.id.header_train_from_to)).setText(String.format(getString(R.string.train_detail_from_to), fromStation, toStation));		
		} else {
			((TextView) findViewById(R.id.header_train_from_to)).setText(
			    String.format(getString(R.string.train_no_details_avail), fromStation, toStation));
		}
		
		// populate list
		lv.setAdapter(new StationInfoListAdapter(this, trainDetails.getStations()));
		// The list is inside a ScrollView, so its height is set to fit all rows.
		setListViewHeightBasedOnChildren(lv);
		
		//scroll to the next station
    findViewById(R.id.scrollView).post(new Runnable() { 
      public void run() { 
        if (!trainDetails.getStations().isEmpty()) { 
          //set active position
          Time now = new Time();
          now.setToNow();
          // Stays 0 when no stop qualifies, which scrolls to the first station.
          int nextStation = 0;
          for(int i=0; i< trainDetails.getStations().size(); i++) {
            StationInfo station = trainDetails.getStations().get(i);
            // get 1st station top that is not completed and ETD not EMPTY and ETD is not NULL 
            if ("0".equalsIgnoreCase(station.getCompleted()) &&
                  !"".equalsIgnoreCase(station.getEtd()) && 
                  station.getEtd() != null) {
              String[] etd = station.getEtd().split(":");
              // Only hour and minute are used: "14:05" becomes 1405. That is compared with the
              // current time formatted the same way, so the first later ETD wins.
              int departTime = Integer.parseInt(etd[0] + etd[1]);
              int currentTime = Integer.parseInt(String.valueOf(now.format("%H%M")));
              if (currentTime < departTime) {
                nextStation = i;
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
          ((ScrollView)contents).smoothScrollTo(0,itemHeight * nextStation - ((displayHeight - headerHeight) / 2));           
        }
      }
    });

		pd.dismiss();
	}

	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		// The station code is passed as the "guid" extra. The station screen uses it for both its
		// image and its service request.
		launchActivity("com.esri.android.VRMobile", "com.esri.android.VRMobile.VRStationDetailActivity", 
		                 trainDetails.getStations().get(position).getStationCode(), -1);
	}

	public void onNothingSelected(AdapterView<?> parent) {
	}
	
	private void launchActivity(String pkg, String className, String guidValue, int action) {
		Intent newIntent = new Intent();
        newIntent.setPackage(pkg);
        newIntent.setClassName(pkg, className);
        // Forwards all extras so the code-to-name lookups keep working in the started activity.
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
   *          the list view of station details
   */
  public static void setListViewHeightBasedOnChildren(ListView listView) {
    ListAdapter listAdapter = listView.getAdapter();
    if (listAdapter == null || listAdapter.getCount() <= 0){
        return;
    }

    View listItem = listAdapter.getView(0, null, listView);
    listItem.measure(0, 0);
    // Every row is assumed to be as tall as the first. measure(0, 0) measures it unconstrained.
    int totalHeight = listItem.getMeasuredHeight() * listView.getCount();
    
    ViewGroup.LayoutParams params = listView.getLayoutParams();
    // Adds the dividers plus 15 px. For example, 12 rows of 50 px with 1 px dividers give 600 + 11
    // + 15 = 626.
    params.height = totalHeight + (listView.getDividerHeight() * (listAdapter.getCount() - 1)) + 15;
    listView.setLayoutParams(params);
  }
	
	public Object onRetainNonConfigurationInstance() {
		// The next instance gets the detail back from getLastNonConfigurationInstance.
		return (trainDetails);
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
	public void setTrainDetails(TrainDetail train) {
		this.trainDetails = train;
		//populate special stations text
		Iterator<StationInfo> iStation = trainDetails.getStations().iterator();
		while(iStation.hasNext()) {
			StationInfo station = iStation.next();
			// Each stop's name is taken from the extras under its station code, or null when
			// absent.
			station.setStationName(extras.getString(station.getStationCode()));
		}
		populateView();
	}
  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    // Opens the tapped stop's station screen with its code as guid and no action extra.
    launchActivity("com.esri.android.VRMobile", "com.esri.android.VRMobile.VRStationDetailActivity", 
        trainDetails.getStations().get(position).getStationCode(), -1);
  }

  // /----------------------- Menu Handling ------------------------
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
    if (item.getItemId() == R.id.directions) {
      launchActivity("com.esri.android.VRMobile", "com.esri.android.VRMobile.VRMobileActivity", null, 0);
    } else if (item.getItemId() == R.id.mylocation) {
      launchActivity("com.esri.android.VRMobile", "com.esri.android.VRMobile.VRMobileActivity", null, 3);
    } else if (item.getItemId() == R.id.settings) {
      Intent intent = new Intent().setClass(this, VRMobilePreferenceActivity.class);
      // Request code 0 matches the check in onActivityResult.
      startActivityForResult(intent, 0);
    } else if (item.getItemId() == R.id.info){     
      Intent intent = new Intent().setClass(this, VRMobileInfoActivity.class);
      startActivity(intent);
      
    } else if (item.getItemId() == R.id.search) {
      launchActivity("com.esri.android.VRMobile", "com.esri.android.VRMobile.VRMobileActivity", null, -1);
    }    
    // Every item, recognised or not, is reported as handled.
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
