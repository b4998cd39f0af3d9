/*
 * Hosts the app's main screen: a blurred navigation drawer whose two menus swap fragments into the
 * fragment_main container, with all chats and groups shown first. Each screen switch builds a
 * fragment, creates a presenter for it, replaces the container and marks the matching drawer item
 * through checkDrawerItem, while onBackPressed walks sub-screens back to their parent. It
 * implements MainActivityInterface and SearchActivityInterface, whose callbacks open chats,
 * settings pages and lists in other activities or swap sub-screens. While resumed it listens for
 * GPS fixes and uploads better ones, and notification extras in an incoming intent open a chat
 * directly.
 */
package com.drarodor.chapp.gui.main;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.integration.okhttp3.OkHttpUrlLoader;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.model.GlideUrl;
import com.charbgr.BlurNavigationDrawer.v7.BlurActionBarDrawerToggle;
import com.facebook.login.LoginManager;
import com.drarodor.chapp.Group;
import com.drarodor.chapp.R;
import com.drarodor.chapp.User;
import com.drarodor.chapp.Utils.DialogUtils;
import com.drarodor.chapp.Utils.SharedPrefUtil;
import com.drarodor.chapp.Utils.Utils;
import com.drarodor.chapp.gui.chat.ChatActivity;
import com.drarodor.chapp.gui.lists.users.UserListActivity;
import com.drarodor.chapp.gui.main.chats.AllChatsFragment;
import com.drarodor.chapp.gui.main.chats.AllChatsPresenter;
import com.drarodor.chapp.gui.main.compass.CompassFragment;
import com.drarodor.chapp.gui.main.compass.CompassListFragment;
import com.drarodor.chapp.gui.main.compass.CompassListPresenter;
import com.drarodor.chapp.gui.main.compass.CompassPresenter;
import com.drarodor.chapp.gui.main.groupsarround.GroupsArroundFragment;
import com.drarodor.chapp.gui.main.groupsarround.GroupsArroundPresenter;
import com.drarodor.chapp.gui.main.groupsarround.GroupsByCategoryActivity;
import com.drarodor.chapp.gui.main.settings.SettingsActivity;
import com.drarodor.chapp.gui.main.settings.SettingsFragment;
import com.drarodor.chapp.gui.main.settings.SettingsPresenter;
import com.drarodor.chapp.gui.onboarding.SplashActivity;
import com.drarodor.chapp.gui.search.SearchActivityInterface;
import com.drarodor.chapp.gui.search.SearchContactInnerModelList;
import com.drarodor.chapp.gui.search.SearchGroupMapFragment;
import com.drarodor.chapp.gui.search.SearchGroupMapListFragment;
import com.drarodor.chapp.gui.search.SearchGroupMapListPresenter;
import com.drarodor.chapp.gui.search.SearchGroupMapPresenter;
import com.drarodor.chapp.retrofit.chapp.BaseClient;
import com.drarodor.chapp.retrofit.chapp.operations.GroupOperations;
import com.drarodor.chapp.retrofit.chapp.operations.ProfileOperations;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.firebase.auth.FirebaseAuth;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.observers.DisposableObserver;

import java.io.InputStream;
import java.util.List;

import jp.wasabeef.glide.transformations.CropCircleTransformation;

import me.leolin.shortcutbadger.ShortcutBadger;

import okhttp3.ResponseBody;

/**
 * Main activity
 */
public class MainActivity extends AppCompatActivity implements
		MainActivityInterface,
		FragmentManager.OnBackStackChangedListener,
		View.OnClickListener,
		GoogleApiClient.OnConnectionFailedListener,
		NavigationView.OnNavigationItemSelectedListener,
		SearchActivityInterface {
	private Toolbar toolbar;
	private DrawerLayout drawerLayout;
	private BlurActionBarDrawerToggle drawerToggle;
	private NavigationView navigationViewTop, navigationViewBottom;
	private FragmentManager fm;
	/**
	 * Reused for every transaction; each screen switch starts a fresh transaction from fm and
	 * commits it right away.
	 */
	private FragmentTransaction ft;
	private GoogleApiClient mGoogleApiClient;
	private ImageView imgAvatar;
	private TextView txtNick, txtName;
	/**
	 * Last map camera saved by showGroupListFromMap and handed to SearchGroupMapPresenter when the
	 * map is shown again; it stays null until the first save.
	 */
	private CameraPosition cameraPosition;
	private LocationManager locationManager;
	/**
	 * Limits the GPS-disabled dialog to one showing per activity instance across repeated resumes.
	 */
	private boolean showedGpsDialog = false;
	private ProfileOperations profileOperations = new ProfileOperations();
	/**
	 * Best fix seen so far; each new fix is compared against it, starting from null.
	 */
	private Location currentBest = null;

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_drawer);
		AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);

		//Load views
		toolbar = (Toolbar) findViewById(R.id.toolbar);

		drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		navigationViewTop = (NavigationView) findViewById(R.id.navigation_drawer_top);

		// The top drawer's first header view holds the avatar, nick and name views that
		// showUserInHeader fills.
		View header = navigationViewTop.getHeaderView(0);
		imgAvatar = (ImageView) header.findViewById(R.id.profile_image);

		txtNick = (TextView) header.findViewById(R.id.username);
		txtName = (TextView) header.findViewById(R.id.email);

		imgAvatar = (ImageView) header.findViewById(R.id.img_avatar);
		navigationViewBottom = (NavigationView) findViewById(R.id.navigation_drawer_bottom);

		/**
		 * Set listener of fragments and add All Chats/groups as first fragment
		 */

		fm = getSupportFragmentManager();
		// Back stack changes resync the drawer icon through syncActionBarArrowState.
		fm.addOnBackStackChangedListener(this);

		//Add All Chats/groups
		AllChatsFragment chatsFragment = AllChatsFragment.newInstance();
		// The presenter is created against the fragment before the transaction; this class keeps
		// no reference to it.
		new AllChatsPresenter(chatsFragment, new ProfileOperations());
		// The first screen is added to the empty container; every later switch uses replace
		// instead.
		ft = fm.beginTransaction();
		ft.add(R.id.fragment_main, chatsFragment);
		ft.commit();
		// Marking the start screen as checked makes onNavigationItemSelected ignore taps on it.
		navigationViewTop.setCheckedItem(R.id.groups_and_chats);
		//Set toolbar
		setSupportActionBar(toolbar);
		//Init drawer navigation
		initNavigationDrawer();

		// enableAutoManage ties the client's connection to this activity's lifecycle and sends
		// unresolved failures to onConnectionFailed; logOut needs this client to sign out of
		// Google.
		mGoogleApiClient = new GoogleApiClient.Builder(this)
				.enableAutoManage(this, this)
				.addApi(Auth.GOOGLE_SIGN_IN_API)
				.build();

		//Run chat from notification arguments
		if (getIntent().getExtras() != null) {
			Log.d(this.getClass().getName(), "onCreate() arguments called");
			if (getIntent().hasExtra("chatId")) {
				String chatId = getIntent().getExtras().getString("chatId");
				String friendId = getIntent().getExtras().getString("friendId");
				String friendName = getIntent().getExtras().getString("friendName");
				boolean isInvitation = getIntent().getExtras().getBoolean("isInvitation");
				if (chatId != null && friendId != null) {
					if (isInvitation) {
						runGroupChatFromNotification(chatId, friendName);
					} else {
						runChatFromNotification(chatId, friendId, friendName);
					}
				}
			}
		}
		// Opening the main screen clears the launcher badge and resets the stored badge count to
		// zero.
		ShortcutBadger.applyCount(this, 0);
		SharedPrefUtil.setBadgeCount(0, this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		showUserInHeader();
		// Fetched on every resume; onPause uses this field to remove the listener.
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		try {
			// With GPS on, updates start only if permission is held (see tryToGetLocation). With
			// GPS off, the dialog shows once per instance. A NullPointerException from this block
			// is caught and ignored.
			if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
				Log.d(getClass().getName(), "GPS is Enabled in your device");
				tryToGetLocation();
			} else if (!showedGpsDialog) {
				DialogUtils.showGPSDisabledAlertToUser(this);
				// Only reached while the flag is false, so this always sets it to true.
				showedGpsDialog = !showedGpsDialog;
			}
		} catch (NullPointerException e) {

		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Pairs with the registration in tryToGetLocation, so no fixes arrive while the activity
		// is paused.
		locationManager.removeUpdates(locationListener);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		// Hands fragments the results of their own requests.
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		switch (requestCode) {
			// Only the location request is handled. An empty grantResults array means the request was
			// cancelled. Updates start only if every requested permission was granted.
			case Utils.REQUEST_GPS: {

				if (grantResults.length > 0) {

					boolean granted = true;
					for (int i : grantResults) {
						if (i != PackageManager.PERMISSION_GRANTED)
							granted = false;
					}
					if (granted) {
						tryToGetLocation();
					}
				}
				break;
			}
		}
	}

	/**
	 * Holds the subscriptions for location uploads and notification group lookups.
	 */
	private CompositeDisposable compositeDisposable = new CompositeDisposable();


	LocationListener locationListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			// Utils.isBetterLocation decides whether the new fix replaces currentBest; only fixes
			// that do are sent to the server.
			boolean isBetterLocation = Utils.isBetterLocation(location, currentBest);
			if (isBetterLocation) {
				currentBest = location;
				// currentBest changes before the upload's outcome is known, and the response and
				// any error are ignored.
				compositeDisposable.add(profileOperations
						.updateUserLocation(location.getLatitude(), location.getLongitude())
						.subscribeWith(new DisposableObserver<ResponseBody>() {
							@Override
							public void onNext(ResponseBody value) {

							}

							@Override
							public void onError(Throwable e) {

							}

							@Override
							public void onComplete() {

							}
						})
				);

			}
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {

		}

		@Override
		public void onProviderEnabled(String provider) {

		}

		@Override
		public void onProviderDisabled(String provider) {

		}
	};

	@SuppressLint("MissingPermission")
	private void tryToGetLocation() {
		// When Utils.checkGpsPermission returns false, no updates are registered; a later grant
		// comes back here through onRequestPermissionsResult.
		if (Utils.checkGpsPermission(this, this)) {
			// Requests GPS fixes no more often than every 2000 ms and only after 10 m of movement,
			// delivered to locationListener.
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 2000, 10, locationListener);
		}
	}


	/**
	 * Method to init drawer navigation view
	 */
	private void initNavigationDrawer() {

		// The toggle blurs the content behind the open drawer; closing the drawer resyncs the icon
		// with the back stack.
		drawerToggle = new BlurActionBarDrawerToggle(
				this,
				drawerLayout,
				toolbar,
				R.string.drawer_open,
				R.string.drawer_close) {

			public void onDrawerClosed(View view) {
				syncActionBarArrowState();
			}

			@Override
			public void onDrawerOpened(View drawerView) {
			}

		};

		drawerToggle.setRadius(10);
		drawerToggle.setDownScaleFactor(5);
		drawerLayout.addDrawerListener(drawerToggle);

		// While the drawer indicator is off, clicks on the toolbar navigation button go to
		// onClick.
		drawerToggle.setToolbarNavigationClickListener(this);
		// Aligns the toolbar icon with the drawer's current open or closed state.
		drawerToggle.syncState();

		navigationViewTop.setNavigationItemSelectedListener(this);
		navigationViewBottom.setNavigationItemSelectedListener(this);
	}

	/**
	 * Shows the stored user in the drawer header on every resume, so an edited profile shows on
	 * return.
	 */
	private void showUserInHeader() {
		// Reads the user stored under "USER" separately for each field and expects that object to
		// exist. The full name is the first name and surname joined by one space.
		txtName.setText(
				SharedPrefUtil.getObject(
						"USER",
						User.class,
						this).getFirstname()
						+ " " + SharedPrefUtil.getObject(
						"USER",
						User.class,
						this).getSurname());
		txtNick.setText(
				SharedPrefUtil.getObject(
						"USER",
						User.class,
						this).getNickname());

		// Registers an OkHttp loader built from BaseClient's builder, so Glide fetches GlideUrl
		// requests with the app's HTTP client. This runs again on every resume.
		Glide.get(imgAvatar
				.getContext())
				.register(
						GlideUrl.class,
						InputStream.class,
						new OkHttpUrlLoader.Factory(BaseClient.getInstance().getOkBuilder().build()));

		// Appends the stored avatar path to BaseClient's storage URL, crops the image to a circle
		// and caches the transformed result on disk. The placeholder shows until the image loads.
		Glide.with(this)
				.load(BaseClient.getStorageUrl() + SharedPrefUtil.getObject(
						"USER",
						User.class,
						MainActivity.this).getAvatarUrl())
				.placeholder(R.drawable.avatar_user_small)
				.dontAnimate()
				.bitmapTransform(new CropCircleTransformation(Glide.get(this).getBitmapPool()))
				.diskCacheStrategy(DiskCacheStrategy.RESULT)
				.into(imgAvatar);

	}

	/**
	 * Method to update drawer icon
	 */
	private void syncActionBarArrowState() {
		// With an empty back stack the drawer icon shows. Any entry switches it off, so the
		// toolbar button acts as back through onClick.
		int backStackEntryCount = getSupportFragmentManager().getBackStackEntryCount();
		drawerToggle.setDrawerIndicatorEnabled(backStackEntryCount == 0);
	}

	/**
	 * Marks the drawer item of the screen now shown and clears the other one, in both drawer
	 * menus, so that every other item can be tapped again.
	 */
	private void checkDrawerItem(int itemId) {
		for (Menu menu : new Menu[]{navigationViewTop.getMenu(), navigationViewBottom.getMenu()}) {
			for (int i = 0; i < menu.size(); i++) {
				menu.getItem(i).setChecked(menu.getItem(i).getItemId() == itemId);
			}
		}
	}

	/**
	 * On back fragment listener
	 */
	@Override
	public void onBackStackChanged() {
		syncActionBarArrowState();
	}

	/**
	 * Listener to back arrow navigation
	 *
	 * @param v View
	 */
	@Override
	public void onClick(View v) {
		// -1 is View.NO_ID, so only a view without an id pops the back stack.
		if (v.getId() == -1) {
			getSupportFragmentManager().popBackStackImmediate();
		}
	}

	/**
	 * Google connection error
	 *
	 * @param connectionResult GoogLe connection result
	 */
	@Override
	public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
		// An unresolvable error has occurred and Google APIs (including Sign-In) will not
		// be available.
		Log.d("Chapp", "onConnectionFailed:" + connectionResult);
	}

	/**
	 * On navigation item selected
	 *
	 * @param item Menu Iem selected
	 * @return Boolean: was consumed
	 */
	@Override
	public boolean onNavigationItemSelected(@NonNull MenuItem item) {

		// Tapping the screen already shown does nothing and leaves the drawer open. Any other item
		// switches the screen and closes the drawers. The event is always reported as consumed.
		if (!item.isChecked()) {
			switch (item.getItemId()) {
				case R.id.whatsup:
					openSearchOnMap();
					break;
				case R.id.groups_and_chats:
					openGroupsAndChats();
					break;
				case R.id.settings:
					// Settings and groups-around are built inline. The other items use helpers
					// that onBackPressed also calls.
					ft = fm.beginTransaction();
					SettingsFragment settingsFragment = new SettingsFragment();
					new SettingsPresenter(settingsFragment);
					ft.replace(R.id.fragment_main, settingsFragment);
					ft.commit();
					checkDrawerItem(R.id.settings);
					break;
				case R.id.compass:
					showCompass();
					break;
				case R.id.groups_around:
					ft = fm.beginTransaction();
					GroupsArroundFragment groupsArroundFragment = GroupsArroundFragment.newInstance();
					new GroupsArroundPresenter(groupsArroundFragment);
					ft.replace(R.id.fragment_main, groupsArroundFragment);
					ft.commit();
					checkDrawerItem(R.id.groups_around);
				default:
					break;
			}
			drawerLayout.closeDrawers();
		}
		return true;
	}

	/**
	 * Open group search on map
	 */
	private void openSearchOnMap() {
		ft = fm.beginTransaction();
		SearchGroupMapFragment searchGroupMapFragment = SearchGroupMapFragment.newInstance();
		// Passes the last saved camera position, which is null until showGroupListFromMap has run.
		new SearchGroupMapPresenter(searchGroupMapFragment, cameraPosition);
		ft.replace(R.id.fragment_main, searchGroupMapFragment);
		ft.commit();
		checkDrawerItem(R.id.whatsup);
	}

	/**
	 * Open group chats.
	 */
	private void openGroupsAndChats() {
		// Builds a new fragment and presenter each time; both the drawer and onBackPressed return
		// here.
		AllChatsFragment chatsFragment = AllChatsFragment.newInstance();
		new AllChatsPresenter(chatsFragment, new ProfileOperations());
		ft = fm.beginTransaction();
		ft.replace(R.id.fragment_main, chatsFragment);
		ft.commit();
		checkDrawerItem(R.id.groups_and_chats);
	}

	/**
	 * Run group chat from notification
	 *
	 * @param groupId   group id
	 * @param groupName group name
	 */
	public void runGroupChatFromNotification(String groupId, String groupName) {
		// The notification's chat id is looked up as a group id. On success the group chat opens;
		// on failure a short error toast shows.
		compositeDisposable.add(new GroupOperations().findGroup(groupId).subscribeWith(new DisposableObserver<Group>() {
			@Override
			public void onNext(Group group) {
				startGroupChat(group);
			}

			@Override
			public void onError(Throwable e) {
				Toast.makeText(MainActivity.this, R.string.error_occured, Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onComplete() {

			}
		}));
	}

	/**
	 * Run private chat from notification
	 *
	 * @param chatId   chat ID
	 * @param friendId friend ID
	 * @param friend   friend name
	 */
	public void runChatFromNotification(String chatId, String friendId, String friend) {
		// Passes an empty string as the avatar and the friend name as the chat partner.
		startPrivateChat(friend, "", chatId);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// setIntent makes the getIntent calls below, and any later ones, read this new intent
		// instead of the launching one.
		setIntent(intent);
		Log.d(this.getClass().getName(), "onNewIntent() called");
		Bundle extras = intent.getExtras();
		// Same routing as in onCreate, for notifications that reach an already running activity.
		if (extras != null && getIntent().hasExtra("chatId")) {
			String chatId = getIntent().getExtras().getString("chatId");
			String friendId = getIntent().getExtras().getString("friendId");
			String friendName = getIntent().getExtras().getString("friendName");
			boolean isInvitation = getIntent().getExtras().getBoolean("isInvitation");
			if (chatId != null && friendId != null) {
				if (isInvitation) {
					runGroupChatFromNotification(chatId, friendName);
				} else {
					runChatFromNotification(chatId, friendId, friendName);
				}
			}
		}

	}

	/**
	 * Logout user
	 */
	@Override
	public void logOut() {
		// Signs out of Firebase, Google (through the auto-managed client) and Facebook, then opens
		// the splash screen. finish removes this activity, so back does not return to it.
		FirebaseAuth.getInstance().signOut();
		Auth.GoogleSignInApi.signOut(mGoogleApiClient);
		LoginManager.getInstance().logOut();
		Intent intent = new Intent(this, SplashActivity.class);
		startActivity(intent);
		finish();
	}

	/**
	 * Open group chat
	 *
	 * @param group Group
	 */
	@Override
	public void startGroupChat(Group group) {
		// Stores 1 before a group chat; startPrivateChat stores 0 before a private one.
		SharedPrefUtil.setViewPagerItem(1, this);
		Bundle args = new Bundle();
		// ChatActivity receives chatType "chatGroup" and the group as a parcelable.
		args.putString("chatType", "chatGroup");
		args.putParcelable("group", group);
		Intent intent = new Intent(this, ChatActivity.class);
		intent.putExtras(args);
		startActivity(intent);
	}

	/**
	 * Open groups by category
	 *
	 * @param categoryId   Category index
	 * @param categoryName Category name
	 */
	@Override
	public void openGroupsByCategory(int categoryId, String categoryName) {
		Intent intent = new Intent(this, GroupsByCategoryActivity.class);
		intent.putExtra("categoryId", categoryId);
		intent.putExtra("categoryName", categoryName);
		startActivity(intent);
	}


	/**
	 * Show compass list of users nearest to your location
	 *
	 * @param users   List of users
	 * @param city    City
	 * @param country Country
	 */
	@Override
	public void showCompassList(List<User> users, String city, String country) {
		// Replaces the compass screen; onBackPressed maps this fragment back to showCompass.
		CompassListFragment compassListFragment = CompassListFragment.newInstance();
		new CompassListPresenter(compassListFragment, users, city, country);
		ft = fm.beginTransaction();
		ft.replace(R.id.fragment_main, compassListFragment);
		ft.commit();
	}

	/**
	 * Set activity title
	 *
	 * @param title Title
	 */
	@Override
	public void setTitle(String title) {
		// Overloads Activity.setTitle with a String parameter and writes to the support action bar
		// set in onCreate.
		getSupportActionBar().setTitle(title);
	}

	/**
	 * Start private chat
	 *
	 * @param friend   Friend name
	 * @param receiver Friend avatar
	 * @param chatId   Chat id
	 */
	@Override
	public void startPrivateChat(String friend, String receiver, String chatId) {
		// 0 marks a private chat; startGroupChat stores 1.
		SharedPrefUtil.setViewPagerItem(0, this);
		Bundle args = new Bundle();
		args.putString("chatType", "chatPrivate");
		args.putString("friendName", friend);
		args.putString("friendAvatar", receiver);
		args.putString("privateChatId", chatId);
		Intent intent = new Intent(this, ChatActivity.class);
		intent.putExtras(args);
		// REORDER_TO_FRONT brings an existing ChatActivity instance forward instead of stacking a
		// new one, so its new extras arrive through that activity's onNewIntent.
		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		startActivity(intent);
	}

	/**
	 * Show compass
	 */
	@Override
	public void showCompass() {
		ft = fm.beginTransaction();
		CompassFragment compassFragment = CompassFragment.newInstance();
		new CompassPresenter(compassFragment);
		ft.replace(R.id.fragment_main, compassFragment);
		ft.commit();
		checkDrawerItem(R.id.compass);
	}

	@Override
	public void openGroupMembers(Group group) {

		// UserListActivity receives the group's name and id.
		Bundle args = new Bundle();
		args.putString("groupName", group.getName());
		args.putString("groupId", group.getId());
		Intent intent = new Intent(this, UserListActivity.class);
		intent.putExtras(args);
		startActivity(intent);
	}


	/**
	 * Save contact search inner model
	 *
	 * @param searchContactInnerModel SearchContactInnerModelList contact search inner model
	 */
	@Override
	public void saveContactSearchInnerModel(SearchContactInnerModelList searchContactInnerModel) {
	}

	/**
	 * Show group list from map
	 *
	 * @param lastSearchGroups  Last Group list
	 * @param cameraPosition    Camera position
	 */
	@Override
	public void showGroupListFromMap(List<Group> lastSearchGroups, CameraPosition cameraPosition) {
		// Saved so that showGroupMapFromList and openSearchOnMap reopen the map at this camera.
		this.cameraPosition = cameraPosition;
		SearchGroupMapListFragment searchGroupMapListFragment = SearchGroupMapListFragment.newInstance();
		new SearchGroupMapListPresenter(searchGroupMapListFragment, lastSearchGroups);
		ft = fm.beginTransaction();
		ft.replace(R.id.fragment_main, searchGroupMapListFragment);
		ft.commit();
	}

	/**
	 * Show groups map from group list
	 */
	@Override
	public void showGroupMapFromList() {
		// Rebuilds the map with the camera saved when the list was opened.
		SearchGroupMapFragment searchGroupMapFragment = SearchGroupMapFragment.newInstance();
		new SearchGroupMapPresenter(searchGroupMapFragment, cameraPosition);
		ft = fm.beginTransaction();
		ft.replace(R.id.fragment_main, searchGroupMapFragment);
		ft.commit();
	}

	/**
	 * Open blocked users list
	 */
	@Override
	public void openBlockedUsers() {
		// Each settings entry opens SettingsActivity with an action extra that names the page:
		// blocked_users, profile, privacy or info.
		Intent intent = new Intent(this, SettingsActivity.class);
		intent.putExtra("action", "blocked_users");
		startActivity(intent);
	}

	/**
	 * Open edit profile
	 */
	@Override
	public void openEditProfile() {
		Intent intent = new Intent(this, SettingsActivity.class);
		intent.putExtra("action", "profile");
		startActivity(intent);
	}

	/**
	 * Open privacy settings
	 */
	@Override
	public void openPrivacy() {
		Intent intent = new Intent(this, SettingsActivity.class);
		intent.putExtra("action", "privacy");
		startActivity(intent);
	}

	/**
	 * Open information settings
	 */
	@Override
	public void openInfo() {
		Intent intent = new Intent(this, SettingsActivity.class);
		intent.putExtra("action", "info");
		startActivity(intent);
	}

	@Override
	public void onBackPressed() {
		// Sub-screens step back to their parent: the drawer screens return to all chats, the
		// compass list to the compass, and the map list to the map. Any other fragment, including
		// all chats, falls back to the default handling.
		Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.fragment_main);
		// Return to main activity
		if (currentFragment instanceof SettingsFragment
				|| currentFragment instanceof SearchGroupMapFragment
				|| currentFragment instanceof GroupsArroundFragment
				|| currentFragment instanceof CompassFragment) {
			openGroupsAndChats();
		} else if (currentFragment instanceof CompassListFragment) {
			showCompass();
		} else if (currentFragment instanceof SearchGroupMapListFragment) {
			openSearchOnMap();
		} else {
			super.onBackPressed();
		}
	}
}
