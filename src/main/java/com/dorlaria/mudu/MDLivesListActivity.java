/*
 * Shows live rooms on three swipeable pages (live now, upcoming, finished), kept in step with a
 * RadioGroup of tabs, and fills all three from one request. onCreate binds the views, installs the
 * pager adapter and both listeners, and then sends request 1041 for the current user.
 * registerRequestHandler links that request id to the names of the success and failure methods.
 * The success handler splits the result map into three lists and gives each list to the fragment
 * for its page. Index 0, 1 and 2 mean live, upcoming and finished in the adapter, the tab listener
 * and checkTabStatus alike.
 */
package com.dorlaria.mudu;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.NoConnectionError;
import com.dorlaria.R;
import com.dorlaria.activity.BaseActivity;
import com.dorlaria.app.VPClient;
import com.dorlaria.plugin.beans.gen.android.MDLiveRooms;
import com.dorlaria.request.RequestErrorEvent;

import java.util.HashMap;
import java.util.List;

/**
 * 直播列表
 */
public class MDLivesListActivity extends BaseActivity{
	private ViewPager viewpager_md_lives;
	private RadioGroup radioGroup;
    private RadioButton rbLiving,rbBegin,rbFinish;
	private TextView tv;
	/**
	 * The fragments are created up front so that getMuduLivesSuccess can call setLivesData even if
	 * the pager has not built its pages yet.
	 */
	private MDLivesFragment livesFinishFragment = new MDLivesFragment();
	private MDLivesFragment livingFragment = new MDLivesFragment();
	private MDLivesFragment livesBeginFragment = new MDLivesFragment();

	private List<MDLiveRooms> livesBeginList;
	private List<MDLiveRooms> livesFinishList;
	private List<MDLiveRooms> livingList;
	private MainPagerAdapter adapter;
	
    @Override   
    protected void onCreate(Bundle savedInstanceState) {  
       super.onCreate(savedInstanceState);
       setContentView(R.layout.activity_md_lives_list);
       createCenterTitle(getString(R.string.mudu_live_list_title));
       bindViews();
       bindDatas();
       getMuduLives(VPClient.getUserId());
    }
    private void bindViews() {
	   viewpager_md_lives = 	(ViewPager)findViewById(R.id.viewpager_md_lives);
       // There are only three pages, so a limit of 3 keeps every page alive and a fragment holding
       // its list is not destroyed when the user switches tabs.
       viewpager_md_lives.setOffscreenPageLimit(3);
	   radioGroup = (RadioGroup) findViewById(R.id.radio_group_mudu_tab);
	   rbLiving = (RadioButton)findViewById(R.id.radio_button_mudu_living);
	   rbBegin = (RadioButton)findViewById(R.id.radio_button_mudu_begin);
	   rbFinish = (RadioButton)findViewById(R.id.radio_button_mudu_finish);
	}
    private void bindDatas() {
    	 adapter = new MainPagerAdapter(getSupportFragmentManager());
       viewpager_md_lives.setAdapter(adapter);
		viewpager_md_lives.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				// Swiping updates the tabs here. Tapping a tab moves the pager through the
				// RadioGroup listener below.
				checkTabStatus(position);
			}

			@Override
			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {

			}

			@Override
			public void onPageScrollStateChanged(int state) {

			}
		});
		// This runs before the RadioGroup listener is attached, so the first tab is checked
		// without calling setCurrentItem.
		checkTabStatus(0);
		
		radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				if(checkedId==R.id.radio_button_mudu_living){
					viewpager_md_lives.setCurrentItem(0);
				}else if(checkedId==R.id.radio_button_mudu_begin){
					viewpager_md_lives.setCurrentItem(1);
				}else if(checkedId==R.id.radio_button_mudu_finish){
					viewpager_md_lives.setCurrentItem(2);
				}
			}
		});
	}
    /**
     * Checks exactly one tab for index 0, 1 or 2. Any other index leaves the tabs as they are.
     */
    private void checkTabStatus(int pageIndex) {
		if (pageIndex == 0) {
			rbLiving.setChecked(true);
			rbBegin.setChecked(false);
			rbFinish.setChecked(false);
        }
		else if (pageIndex == 1) {
			rbLiving.setChecked(false);
			rbBegin.setChecked(true);
			rbFinish.setChecked(false);
        }
		else if (pageIndex == 2) {
			rbLiving.setChecked(false);
			rbBegin.setChecked(false);
			rbFinish.setChecked(true);
        }
	}
    
    class MainPagerAdapter extends FragmentPagerAdapter {

		public MainPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int i) {
			if (i == 0) {
				if (livingFragment == null) {
					livingFragment = new MDLivesFragment();
				}
				return livingFragment;
			} else if (i == 1) {
				if (livesBeginFragment == null) {
					livesBeginFragment = new MDLivesFragment();
				}
				return livesBeginFragment;
			} else if (i == 2) {
				if (livesFinishFragment == null) {
					livesFinishFragment = new MDLivesFragment();
				}
				return livesFinishFragment;
			}
			if (livingFragment == null) {
				livingFragment = new MDLivesFragment();
			}
			return livingFragment;
			
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			Fragment fragment = (Fragment) super.instantiateItem(container, position);
			if (position == 0) {
				livingFragment = (MDLivesFragment) fragment;
			} else if (position == 1) {
				livesBeginFragment = (MDLivesFragment) fragment;
			} else if (position == 2) {
				livesFinishFragment = (MDLivesFragment) fragment;
			}
			return fragment;
		}

		@Override
		public int getCount() {
			return 3;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			// The pages have no titles because the RadioGroup acts as the tab strip.
			return "";
		}
	}
    
    @Override
    protected void registerRequestHandler() {
		// The id 1041 must match the one sent in getMuduLives, and the strings must match the
		// handler method names exactly.
		requestCompleteListener.put(1041, "getMuduLivesSuccess");
		requestErrorListener.put(1041, "getMuduLivesFail");
	}
    
    public void getMuduLives(long userId) {
 		// Parameters are passed as alternating key and value entries.
 		VPClient.sendRequest(1041, new Object[]{"userId", userId});
 	}
    
    public void getMuduLivesSuccess(HashMap<String, Object> result) {
    	// A null or empty result map is treated as a failure and only shows a toast.
    	if(result!=null&&result.size()>0){
    		
    		// "beforlist" holds upcoming rooms, "oldlist" finished rooms and "onlist" live rooms.
    		// A missing key passes a null list to its fragment.
    		livesBeginList = (List<MDLiveRooms>) result.get("beforlist");
    		livesFinishList = (List<MDLiveRooms>) result.get("oldlist");
    		livingList = (List<MDLiveRooms>) result.get("onlist");
    		livingFragment.setLivesData(livingList);
    		livesBeginFragment.setLivesData(livesBeginList);
    		livesFinishFragment.setLivesData(livesFinishList);
		}else{
    		Toast.makeText(this, getString(R.string.mudu_live_list_get_list_error), Toast.LENGTH_SHORT).show();
    	}
	}
    
    public void getMuduLivesFail(RequestErrorEvent error) {
		// The message is resolved in order: no connection, then a new generic error if none was
		// given, then the list error text if the message is blank. For example, a timeout error
		// whose errMsg is "  " ends up showing the list-error string.
		if(error!=null && error.exception instanceof NoConnectionError){
			error.errMsg = getString(R.string.request_nonetwork);
		}
		if(error==null){
			error = new RequestErrorEvent();
			error.errMsg = getString(R.string.request_error);
		}
		if(error.errMsg==null||error.errMsg.trim().length()==0){
			error.errMsg = getString(R.string.mudu_live_list_get_list_error);
		}
		Toast.makeText(this, error.errMsg, Toast.LENGTH_SHORT).show();
	}
}
