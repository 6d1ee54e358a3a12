/*
 * Shows the parent's alert settings: three checkboxes whose state is loaded from and written back
 * through AppContainer's settings JSON, and one card per student listing the pickup and drop stops
 * chosen for alerts on that student's route. onCreate restores the checkboxes first and only then
 * attaches their listeners. It then shows a progress dialog and asks the Gapn client for the
 * parent record keyed by phone number. Each child of that record becomes a JSONObject in items,
 * which showRoutes renders, using buildStopSummary and formatStopList to turn each route's stored
 * alert-stop JSON into text. The edit link on a card opens SelectStopsActivity, and onResume
 * renders items again so the cards reflect any stops changed there.
 */
package com.brimero.school.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.firebase.client.DataSnapshot;
import com.firebase.client.FirebaseError;
import com.firebase.client.ValueEventListener;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.solravex.vtlib.AppContainer;
import com.solravex.vtlib.SelectStopsActivity;
import com.solravex.vtschool.R;
import com.brimero.school.app.AppPreferences;
import com.brimero.school.app.TheApp;

import java.text.MessageFormat;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SettingsActivity extends AppCompatActivity {

	private AppPreferences prefs;
	private CheckBox soundCheckBox, vibrateCheckBox, trafficCheckBox;
	/**
	 * Read from pref_gapn in onCreate; it keys every alert-stop lookup and is compared with
	 * "demoschool" to choose the phone path.
	 */
	private String schoolId;
	private ImageLoader imageLoader= ImageLoader.getInstance();
	private DisplayImageOptions options;

	/**
	 * Stays null until the parent record first arrives; onResume uses the null to skip rendering
	 * before any data exists.
	 */
	private JSONArray items = null;

	private TextView studentsDataNote;
	private ProgressDialog pd;
	private String normalizeImageUrl(String url){
		url= url.replace("%3A", ":");
		return url.replace("%2F", "/");
	}

	private void dismissProgress(){
		if(pd!=null)pd.dismiss();
	}
	
	/**
	 * Each student object must carry the string keys i, n, r and p. A missing key throws
	 * JSONException for that student only, so its card is never added and later students still
	 * render. removeAllViews lets onResume call this again without duplicating cards.
	 */
	private void showRoutes(JSONArray studentsArray){
		LinearLayout holder=(LinearLayout)findViewById(R.id.layoutRouteItemsHolder);
		holder.setVisibility(View.VISIBLE);

		holder.removeAllViews();
		
		LinearLayout layout=null;
		LayoutInflater inflater = (LayoutInflater) SettingsActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		JSONObject student;
		for(int i=0;i<studentsArray.length();i++){
			try {
				student=studentsArray.getJSONObject(i);
				layout = (LinearLayout)inflater.inflate(R.layout.list_item_route_alert_setting, null);
				TextView txtName=(TextView)layout.findViewById(R.id.txtStudentName);
				TextView txtRoute=(TextView)layout.findViewById(R.id.txtRouteName);
				TextView txtStops=(TextView)layout.findViewById(R.id.txtAlertStops);
				TextView txtStopsNote=(TextView)layout.findViewById(R.id.txtAlertStopsNote);
				ImageView imgDP=(ImageView)layout.findViewById(R.id.imgDP);
				final String routeId=student.getString("i");
				// The route id may hold two comma-separated ids, for example "a,b", which
				// buildStopSummary treats as pickup route a and drop route b.
				final String[] splits=routeId.split(",");
				txtName.setText(student.getString("n"));
				final String routeName=student.getString("r");
				txtRoute.setText(routeName);
				String dp=student.getString("p");
				// An empty picture value gets the bundled default image instead of a network load.
				if(dp.isEmpty())
					imgDP.setImageResource(R.drawable.default_profile_picture);
				else
					imageLoader.displayImage(normalizeImageUrl(dp), imgDP, options);
				// An empty summary means neither direction has stored stops, which selects the
				// "Select" prompt; otherwise the "Modify" prompt and the stop list are shown.
				String selectedStops=buildStopSummary(splits);
				if(selectedStops.isEmpty()){
					String note="No stop in this route is selected for alert. ";
					
					// The note is 45 characters long, so "Select" occupies offsets 45 to 51;
					// editing the note text means moving the span range set below.
					Spannable spannable = Spannable.Factory.getInstance().newSpannable(note + "Select");
					ClickableSpan clickableSpan = new ClickableSpan(){
						@Override
						public void onClick(View widget) {
							// Passes the full route id string, commas included, together with the
							// route name to the stop picker.
							Intent selectStops=new Intent(SettingsActivity.this, SelectStopsActivity.class);
							selectStops.putExtra("ExtraRouteId", routeId);
							selectStops.putExtra("ExtraRouteName", routeName);
							startActivity(selectStops);
						}};
						// Only the trailing "Select" is clickable
						spannable.setSpan(clickableSpan, 45, 51, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						txtStopsNote.setLinksClickable(true);
						// Without LinkMovementMethod the TextView does not route taps to the
						// ClickableSpan, so the link would not open the picker.
						txtStopsNote.setMovementMethod(LinkMovementMethod.getInstance());
						txtStopsNote.setText(spannable);
				}
				else{
					String note="Following stop(s) are selected for alert. ";
					
					// The note is 42 characters long, so "Modify" occupies offsets 42 to 48,
					// matching the span set below.
					Spannable spannable = Spannable.Factory.getInstance().newSpannable(note + "Modify");
					ClickableSpan clickableSpan = new ClickableSpan(){
						@Override
						public void onClick(View widget) {
							Intent selectStops=new Intent(SettingsActivity.this, SelectStopsActivity.class);
							selectStops.putExtra("ExtraRouteId", routeId);
							selectStops.putExtra("ExtraRouteName", routeName);
							startActivity(selectStops);
						}};
						// Only the trailing "Modify" is clickable
						spannable.setSpan(clickableSpan, 42, 48, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						txtStopsNote.setLinksClickable(true);
						txtStopsNote.setMovementMethod(LinkMovementMethod.getInstance());
						txtStopsNote.setText(spannable);
						// txtStops is made visible only in this branch; in the "Select" branch it
						// keeps whatever visibility the inflated layout gives it.
						txtStops.setVisibility(View.VISIBLE);
					txtStops.setText(selectedStops);
				}
				holder.addView(layout);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
	}

	/**
	 * Builds "<Pickup label> : list\n<Drop label> : list" from the alert-stop JSON stored per
	 * route id. With one id, both the "p" and "d" objects come from that route. With two ids, "p"
	 * is read from the first and "d" from the second, and any further ids are ignored.
	 */
	private String buildStopSummary(String[] splits){
		String pickupStops=null,dropStops=null;

		if(splits.length==1){
			String stops=AppContainer.getAlertStopsJson(schoolId, splits[0]);
			try{
				JSONObject jsonStop=new JSONObject(stops);
				if(jsonStop.has("p")){
					try{
						pickupStops=formatStopList(jsonStop.getJSONObject("p"));}
					catch(JSONException e){
						e.printStackTrace();
					}
				}
				if(jsonStop.has("d")){
					try{
						dropStops=formatStopList(jsonStop.getJSONObject("d"));}
					catch(JSONException e){
						e.printStackTrace();
					}
				}
			}
			catch(JSONException e){
				e.printStackTrace();
			}
		}
		else{
			// Split routes: pickup stops are read from the first id's JSON and drop stops from the
			// second's, so a "d" on the first or a "p" on the second is never read.
			String stops=AppContainer.getAlertStopsJson(schoolId, splits[0]);
			try{
				JSONObject jsonStop=new JSONObject(stops);
				if(jsonStop.has("p")){
					try{
						pickupStops=formatStopList(jsonStop.getJSONObject("p"));}
					catch(JSONException e){
						e.printStackTrace();
					}
				}
			}
			catch(JSONException e){
				e.printStackTrace();
			}
			stops= AppContainer.getAlertStopsJson(schoolId, splits[1]);
			try{
				JSONObject jsonStop=new JSONObject(stops);
				if(jsonStop.has("d")){
					try{
						dropStops=formatStopList(jsonStop.getJSONObject("d"));}
					catch(JSONException e){
						e.printStackTrace();
					}
				}
			}
			catch(JSONException e){
				e.printStackTrace();
			}
		}
		// An empty "p" or "d" object yields "" rather than null, so it still counts as found and
		// appears as an empty list after its label.
		if(pickupStops==null && dropStops==null) return "";
		if(pickupStops==null)pickupStops="None";
		if(dropStops==null)dropStops="None";
		// For example, pickup "1. Gate" with no drop gives "<Pickup label> : 1. Gate\n<Drop label>
		// : None".
		return (getString(R.string.Pickup)+" : "+ pickupStops +"\n"+ getString(R.string.Drop)+" : "+ dropStops);
	}

	@Override
	public void onBackPressed(){
		super.onBackPressed();
		// Dismisses the loading dialog in case the user leaves before the parent record arrives.
		dismissProgress();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_set_settings);

		trafficCheckBox=(CheckBox)findViewById(R.id.chkDisableTrafficOnMap);
		soundCheckBox=(CheckBox)findViewById(R.id.chkAlertWithoutBeep);
		vibrateCheckBox=(CheckBox)findViewById(R.id.chkAlertWithoutVibration);
		
		studentsDataNote=(TextView)findViewById(R.id.txtStudentsDataNote);
		

		prefs=TheApp.getAppPrefs();
		schoolId=prefs.getString("pref_gapn", "");


		// All three booleans are read before any checkbox is set, so one missing key leaves all
		// three unchecked.
		String settingsJson= AppContainer.getSettingsJson();
		try{
			JSONObject settingsObj=new JSONObject(settingsJson);
			boolean disableSound= settingsObj.getBoolean("pref_disable_alerts_sound"),
					disableTraffic= settingsObj.getBoolean("pref_disable_traffic_on_map"),
					disableVibrate= settingsObj.getBoolean("pref_disable_alerts_vibrate");
			
			vibrateCheckBox.setChecked(disableVibrate);
			soundCheckBox.setChecked(disableSound);
			trafficCheckBox.setChecked(disableTraffic);
		}
		catch(JSONException e){
			e.printStackTrace();
		}

		// The listeners are attached only after the restored values are set, so restoring does not
		// write the settings straight back.
		trafficCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
				// Every toggle sends the full set of three flags, not just the one that changed.
				AppContainer.importSettings(buildPreferencesJson());
			}
		});
		soundCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
				AppContainer.importSettings(buildPreferencesJson());
			}
		});
		vibrateCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
				AppContainer.importSettings(buildPreferencesJson());
			}
		});

		// Built here so it exists before showRoutes can run from the data callback or onResume; it
		// gives rounded corners of radius 10 and caches images in memory.
		options=new DisplayImageOptions.Builder().displayer(new RoundedBitmapDisplayer(10)).cacheInMemory(true).build();

		pd=ProgressDialog.show(SettingsActivity.this, getString(R.string.PleaseWait), getString(R.string.Loading), true);
		// The dialog is dismissed only by the first onDataChange; since onCancelled does nothing,
		// a cancelled query leaves it showing until the user cancels it.
		pd.setCancelable(true);


		String mobile=prefs.getString("pref_user_mobile", "");

		String path;
		// The demo school reads a fixed phone path instead of the saved mobile number.
		if(schoolId.compareTo("demoschool")==0) path="5550100100";
		else path= mobile;

		TheApp.getGapnClient().getParentByPhone(path, new ValueEventListener(){
			@Override
			public void onCancelled(FirebaseError firebaseError) {
			}
			@Override
			public void onDataChange(DataSnapshot data) {
				dismissProgress();
				// The value is a map from child key to student fields, or null when no record
				// exists at the path.
				Map<String,Object> map=(Map<String,Object>)data.getValue();
				if(map==null){

					// Only the demo school retries; for any other school a missing record leaves
					// the route list and studentsDataNote unchanged.
					if(schoolId.compareTo("demoschool")==0){
						final String path=	"5550100100";
						
						
						TheApp.getGapnClient().getParentByPhone(path, new ValueEventListener(){
							@Override
							public void onCancelled(FirebaseError firebaseError) {
							}
							@Override
							public void onDataChange(DataSnapshot data) {
								Map<String,Object> map=(Map<String,Object>)data.getValue();
								if(map!=null){
									items=new JSONArray();
									Set<Map.Entry<String, Object>> allItems=map.entrySet();
									for(Map.Entry<String, Object> item:allItems){
										// Each child value is expected to be a map of student
										// fields, converted directly into the JSONObject that
										// showRoutes reads.
										Map<String,Object> result= (Map<String,Object>) item.getValue();
										JSONObject jobj=new JSONObject(result);
										items.put(jobj);
									}


									showRoutes(items);
									studentsDataNote.setText(R.string.StudentsDataNote);}
							}});
					}// Demo school

				}
				else{
					items=new JSONArray();
					Set<Map.Entry<String, Object>> allItems=map.entrySet();
					for(Map.Entry<String, Object> item:allItems){
						Map<String,Object> result= (Map<String,Object>) item.getValue();
						JSONObject jobj=new JSONObject(result);
						items.put(jobj);
					}

					showRoutes(items);
					// The data note is set only once routes have been rendered from a non-null
					// record.
					studentsDataNote.setText(R.string.StudentsDataNote);
				}
			}});

	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// Re-renders the cards so that stops changed in SelectStopsActivity show on return,
		// because showRoutes reads the stored stops again.
		if(items!=null)
			showRoutes(items);
		
	}

	/**
	 * Uses the same three keys that onCreate reads, so the JSON sent here is read back on the next
	 * launch.
	 */
	private String buildPreferencesJson(){
		JSONObject obj=new JSONObject();
		try{
			obj.put("pref_disable_alerts_sound", soundCheckBox.isChecked());
			obj.put("pref_disable_traffic_on_map", trafficCheckBox.isChecked());
			obj.put("pref_disable_alerts_vibrate", vibrateCheckBox.isChecked());
		}
		catch(JSONException e){
			e.printStackTrace();
		}
		return obj.toString();
	}
	
	/**
	 * Numbers each stop's "tag" in key-iteration order and joins them with commas; for example,
	 * tags "Gate" and "Market" give "1. Gate,2. Market". Because count++ is evaluated before
	 * getString("tag"), an entry without a tag still uses up a number.
	 */
	private String formatStopList(JSONObject stops){
		int count=1;
		String stopListText="";
		JSONObject stopJson;
		for(Iterator<String> i = stops.keys(); i.hasNext();){
			String doc = i.next();
			try{
				stopJson=stops.getJSONObject(doc);
				if(stopListText.isEmpty())
					stopListText= MessageFormat.format("{0}{1}. {2}",stopListText, count++, stopJson.getString("tag"));
				else
					stopListText= MessageFormat.format("{0},{1}. {2}", stopListText, count++, stopJson.getString("tag"));
			}
			catch(JSONException e){
				e.printStackTrace();
			}
		}
		return stopListText;
	}
}
