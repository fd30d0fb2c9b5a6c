/*
 * Robolectric tests of the personal centre and the screens it opens, run against the backend
 * simulation from TestSupport. Most tests register and log in a fresh account through
 * LoginActivity, add cars by posting to the backend directly, then build activities with
 * Robolectric, click views and hand activity results back with receiveResult as the system would.
 * Outcomes are checked in toasts and views, in the user's and each car's shared preferences, and
 * in the backend's users, cars and devices maps. Network failure is simulated by pointing a static
 * HttpUrls field at TestSupport.DOWN and restoring it right after the request is sent.
 */
package com.pridero.dvr.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.pridero.dvr.R;
import com.pridero.dvr.TestSupport;
import com.pridero.dvr.contact.Contact;
import com.pridero.dvr.network.HttpUrls;
import com.pridero.dvr.util.FileUtils;
import com.pridero.dvr.view.BindTachDialog;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Jobs 6 (personal centre, car list), 7 (edit profile), 8 (pick a picture), 9 (change e-mail), 10 (add a car),
 * 11 (edit a car), 12 (colour list), 13 (car management), 14 (bind / unbind the device), 27 (SOS contacts).
 */
@RunWith(RobolectricTestRunner.class)
public class PersonalCenterTest {
	/**
	 * The id of a device already held by the backend; the bind tests use it as the device to bind
	 * and as the known id for wrong-password and success cases.
	 */
	private static final String SEED = "20160405125010000000";

	@Before
	public void setUp() {
		TestSupport.backend();
		// SELECTCAR is static and outlives a test, so it is cleared to let the car list fall back
		// to its default choice.
		Contact.SELECTCAR = null;
	}

	/** Registers a fresh account and logs in on LoginActivity (which keeps the profile); returns the uid. */
	private static String login() {
		String name = TestSupport.newAccount();
		TestSupport.register(name, "pw12");
		Activity login = start(LoginActivity.class, null);
		put(login, R.id.login_user_name, name);
		put(login, R.id.login_user_pwd, "pw12");
		click(login, R.id.login_login_btn);
		assertTrue(TestSupport.waitFor(() -> shadowOf(login).peekNextStartedActivity() != null));
		shadowOf(login).getNextStartedActivity(); // MainActivity
		// The uid is read from the user preferences LoginActivity wrote, not from the server's
		// reply.
		return TestSupport.user().getString("userid", null);
	}

	private static <T extends Activity> T start(Class<T> type, Intent intent) {
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	private static void put(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	private static void click(Activity a, int id) {
		a.findViewById(id).performClick();
	}

	private static PersonalCenterActivity center() {
		return start(PersonalCenterActivity.class, null);
	}

	private static void toast(Activity a, int message) {
		assertTrue(a.getString(message), TestSupport.waitFor(() -> a.getString(message).equals(ShadowToast.getTextOfLatestToast())));
	}

	private static String text(Object in, int id) {
		View v = in instanceof Activity ? ((Activity) in).findViewById(id) : ((View) in).findViewById(id);
		return ((TextView) v).getText().toString();
	}

	/** A car added as another client would; returns its id. */
	private static String addCar(String uid, String number, String type) {
		TestSupport.post("/index.php/Api/User/createCar", Map.of("uid", uid, "car_number", number, "car_name", "Audi",
				"car_type_num", type, "car_year", "2012", "car_cert", "C-1", "car_engine_num", "EN1", "car_volume", "1.4"));
		// reduce keeps the last key in the map's iteration order, which the helper takes to be the
		// car just created.
		return TestSupport.backend().cars.keySet().stream().reduce((a, b) -> b).get();
	}

	/** A fresh user with one car; returns the car's id. */
	private static String userWithCar() {
		String uid = login();
		// The plate is "N" plus the uid, so it is unique per account; tests strip the digits to
		// compare it.
		return addCar(uid, "N" + uid, "Golf");
	}

	private static LinearLayout rows(Activity center, int count) {
		LinearLayout rows = center.findViewById(R.id.car_container);
		// Rows appear after an asynchronous car query, so the wait is for the exact count and
		// fails if it never matches.
		assertTrue(TestSupport.waitFor(() -> rows.getChildCount() == count));
		return rows;
	}

	private static Intent tap(Activity a, int id) {
		click(a, id);
		// The result is null when the tap started nothing, which addCarStopsAtTenCars relies on.
		return next(a);
	}

	private static Intent next(Activity a) {
		return shadowOf(a).getNextStartedActivity();
	}

	private static void opens(Class<?> type, Intent intent) {
		assertEquals(type.getName(), intent.getComponent().getClassName());
	}

	/** Taps id and returns the intent a started for a result. */
	private static Intent tapForResult(Activity a, int id) {
		click(a, id);
		// The request intent is returned so the caller can later match it in receiveResult.
		return shadowOf(a).getNextStartedActivityForResult().intent;
	}

	private static boolean checked(LinearLayout rows, int i) {
		return ((CheckBox) rows.getChildAt(i).findViewById(R.id.car_checkbox)).isChecked();
	}

	private static void jpeg(File file, int side) throws Exception {
		file.getParentFile().mkdirs();
		// A blank square image of the given side is written; its width tells a crop (150) from a
		// camera shot (640).
		ImageIO.write(new BufferedImage(side, side, BufferedImage.TYPE_INT_RGB), "jpg", file);
	}

	/** The personal centre's car row, tapped: its CarManage. */
	private static ActivityController<CarManage> openCar(PersonalCenterActivity center) {
		// Exactly one car row is expected; the intent its tap starts is used to build CarManage.
		rows(center, 1).getChildAt(0).performClick();
		return Robolectric.buildActivity(CarManage.class, next(center)).setup();
	}

	/** The brand list's letter rows once CARBRANDURL has answered. */
	private static View[] brandRows(AddCarByBrand brands) {
		ListView list = brands.findViewById(R.id.car_list);
		// The adapter is set only once the brand query answered, so its appearance is the signal
		// to read rows.
		assertTrue(TestSupport.waitFor(() -> list.getAdapter() != null));
		View[] rows = new View[list.getAdapter().getCount()];
		for (int i = 0; i < rows.length; i++) {
			rows[i] = list.getAdapter().getView(i, null, list);
		}
		return rows;
	}

	private static SharedPreferences prefs(String name) {
		// Mode 0 is MODE_PRIVATE; each car has its own file, named "car" plus its id.
		return RuntimeEnvironment.getApplication().getSharedPreferences(name, 0);
	}

	/** SelectPhotoActivity started by intent; the camera or the gallery and then the system crop answer as those apps would. */
	private static SelectPhotoActivity pick(Intent intent, boolean camera) throws Exception {
		SelectPhotoActivity select = start(SelectPhotoActivity.class, intent);
		Intent source = tapForResult(select, camera ? R.id.take_photo_view : R.id.select_photo_view);
		assertEquals(camera ? MediaStore.ACTION_IMAGE_CAPTURE : Intent.ACTION_PICK, source.getAction());
		// For the camera the app chose where the shot goes; for the gallery a content URI is made
		// up as a gallery would return.
		Uri picked = camera ? source.getParcelableExtra(MediaStore.EXTRA_OUTPUT) : Uri.parse("content://media/external/images/media/7");
		if (camera) {
			jpeg(new File(picked.getPath()), 640);
		}
		// A camera answers with no data intent, a gallery with the picked URI; either way the app
		// then asks for a crop of that URI.
		shadowOf(select).receiveResult(source, Activity.RESULT_OK, camera ? null : new Intent().setData(picked));
		Intent crop = shadowOf(select).getNextStartedActivityForResult().intent;
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		assertEquals(picked, crop.getData());
		// The crop writes a 150-pixel image where the app's output extra points, then answers OK.
		jpeg(new File(((Uri) crop.getParcelableExtra("output")).getPath()), 150);
		shadowOf(select).receiveResult(crop, Activity.RESULT_OK, new Intent());
		return select;
	}

	@Test
	public void carListSelectionAndRows() {
		String uid = login();
		addCar(uid, "PC1-" + uid, "A4");
		// The "car" prefix plus the id is both the car's preferences name and the value stored as
		// the selection.
		String second = "car" + addCar(uid, "PC2-" + uid, "Q5");
		ActivityController<PersonalCenterActivity> controller = Robolectric.buildActivity(PersonalCenterActivity.class).setup();
		PersonalCenterActivity center = controller.get();
		LinearLayout rows = rows(center, 2);
		assertEquals("Q5", text(rows.getChildAt(1), R.id.tv_personal_center_car_kind));
		assertEquals("Q5", prefs(second).getString("cartype", null));
		// With SELECTCAR cleared, no choice is stored yet for a fresh account.
		assertTrue(checked(rows, 0)); // nothing chosen yet: the first car
		rows.getChildAt(1).findViewById(R.id.car_checkbox).performClick();
		assertFalse(checked(rows, 0));
		// Checking row 1 unchecks row 0 and records that car in the static selection.
		assertEquals(second, Contact.SELECTCAR);
		rows.getChildAt(1).performClick();
		Intent manage = next(center);
		assertEquals(CarManage.class.getName() + " " + second, manage.getComponent().getClassName() + " " + manage.getStringExtra("filename"));
		Object[][] targets = {{R.id.add_car_tv, AddCarActivity.class}, {R.id.iv_personal_center_head, PersonalAlter.class},
				{R.id.personal_center_email_container, PersonalMailSet.class}, {R.id.personal_center_photos_container,
				MyPublicActivity.class}, {R.id.personal_center_sos_container, SOSSeting.class}, {R.id.ibtn_change, SettingActivity.class}};
		// Each tap consumes its started intent through next, so the following check sees only its
		// own.
		for (Object[] target : targets) {
			opens((Class<?>) target[1], tap(center, (Integer) target[0]));
		}
		TestSupport.cameraWifi();
		click(center, R.id.hostwifi_container);
		assertTrue(TestSupport.waitFor(() -> shadowOf(center).peekNextStartedActivity() != null));
		opens(Wifilist.class, next(center));
		// Destroying the centre stores the current choice as selectcarid in the user preferences.
		controller.pause().stop().destroy();
		assertEquals(second, TestSupport.user().getString("selectcarid", null));
		// Clearing the static again forces the new centre to read the stored choice.
		Contact.SELECTCAR = null;
		LinearLayout again = rows(center(), 2);
		assertTrue(checked(again, 1) && !checked(again, 0)); // the kept choice
	}

	@Test
	public void addCarStopsAtTenCars() {
		String uid = login();
		// Nine cars leave room for one more; the tenth, added below, reaches the limit.
		for (int i = 0; i < 9; i++) {
			addCar(uid, "L" + i + "-" + uid, "T" + i);
		}
		PersonalCenterActivity center = center();
		rows(center, 9);
		opens(AddCarActivity.class, tap(center, R.id.add_car_tv));
		addCar(uid, "L9-" + uid, "T9");
		PersonalCenterActivity full = center();
		rows(full, 10);
		// At ten cars the tap starts nothing and shows the car_limit toast instead.
		assertNull(tap(full, R.id.add_car_tv));
		toast(full, R.string.car_limit);
	}

	@Test
	public void pickPictureByCameraAndCrop() throws Exception {
		SelectPhotoActivity select = pick(new Intent().putExtra("imagename", "shot"), true);
		assertEquals(150, ImageIO.read(new File(FileUtils.picDir(select), "shot.jpg")).getWidth()); // the crop, not the shot
		assertEquals(Activity.RESULT_OK, shadowOf(select).getResultCode());
		assertTrue(select.isFinishing());
	}

	@Test
	public void editProfileUploadsAndSaves() throws Exception {
		String uid = login();
		PersonalAlter alter = start(PersonalAlter.class, null);
		Intent toSex = tapForResult(alter, R.id.usersex_iv);
		UserSexActivity sex = start(UserSexActivity.class, toSex);
		((ListView) sex.findViewById(R.id.lv_plus_car_color)).performItemClick(null, 1, 1);
		// Row 1 is chosen; its result code and intent are forwarded to PersonalAlter, which then
		// shows the female label.
		assertEquals(10007, shadowOf(sex).getResultCode());
		shadowOf(alter).receiveResult(toSex, shadowOf(sex).getResultCode(), shadowOf(sex).getResultIntent());
		assertEquals(alter.getString(R.string.female), text(alter, R.id.usersex_tv));
		Intent toPhoto = tapForResult(alter, R.id.header_container);
		// The picture's name is the uid followed by "head".
		assertEquals(uid + "head", toPhoto.getStringExtra("imagename"));
		// pick runs the gallery and crop path; only its result code goes back, so PersonalAlter
		// must read the file by name itself.
		shadowOf(alter).receiveResult(toPhoto, shadowOf(pick(toPhoto, false)).getResultCode(), null);
		put(alter, R.id.username_et, "Dora");
		put(alter, R.id.useryear_et, "31");
		put(alter, R.id.user_signature, "on the road");
		click(alter, R.id.btn_change);
		assertTrue(TestSupport.waitFor(alter::isFinishing));
		toast(alter, R.string.success);
		JSONObject user = TestSupport.backend().users.get(uid);
		// Choosing row 1 reaches the backend as u_sex "0", and the typed name, age and signature
		// arrive unchanged.
		assertEquals("Dora 0 31 on the road", String.join(" ", user.optString("u_name"), user.optString("u_sex"),
				user.optString("u_old"), user.optString("u_detail")));
		// The cropped picture is uploaded and its stored path lies under /Public/avatar/.
		assertTrue(user.optString("u_avator").contains("/Public/avatar/"));
		Map<String, ?> saved = TestSupport.user().getAll();
		assertEquals("Dora 0 31 on the road", saved.get("username") + " " + saved.get("userSex") + " " + saved.get("userOld")
				+ " " + saved.get("userSign"));
	}

	@Test
	public void nonNumericAgeIsRefused() {
		String uid = login();
		PersonalAlter alter = start(PersonalAlter.class, null);
		// Letters, an empty field and a negative number are each refused with the same toast.
		for (String age : new String[] {"3a", "", "-5"}) {
			put(alter, R.id.useryear_et, age);
			// Resetting makes toast wait for a new message rather than match the previous loop's.
			ShadowToast.reset();
			click(alter, R.id.btn_change);
			toast(alter, R.string.edit_correctage);
		}
		// settle gives any request sent by mistake time to land before checking nothing changed.
		TestSupport.settle(300);
		assertFalse(alter.isFinishing());
		// A fresh account's age is the empty string both locally and on the server, so equality
		// shows neither was written.
		assertEquals("", TestSupport.user().getString("userOld", null));
		assertEquals("", TestSupport.backend().users.get(uid).optString("u_old"));
	}

	@Test
	public void changeMailReturnsItToPersonalCentre() {
		String uid = login();
		PersonalCenterActivity center = center();
		Intent toMail = tap(center, R.id.personal_center_email_container);
		PersonalMailSet mail = start(PersonalMailSet.class, toMail);
		String address = "u" + uid + "@mail.test";
		put(mail, R.id.mail_set_newnum, address);
		click(mail, R.id.mail_set_getcode);
		toast(mail, R.string.toast_send_code);
		// TestSupport.sentCode reads the code the backend sent to that address.
		put(mail, R.id.mail_set_code, TestSupport.sentCode(address));
		click(mail, R.id.mail_set_sure);
		assertTrue(TestSupport.waitFor(mail::isFinishing));
		// The screen finishes with result 10005; handing that to the centre updates its e-mail
		// label.
		assertEquals(10005, shadowOf(mail).getResultCode());
		assertEquals(address, TestSupport.user().getString("userEmail", null));
		assertEquals(address, TestSupport.backend().users.get(uid).optString("u_email"));
		shadowOf(center).receiveResult(toMail, 10005, shadowOf(mail).getResultIntent());
		assertEquals(address, text(center, R.id.tv_personal_center_email));
	}

	@Test
	public void emptyMailAddressIsRefused() {
		login();
		PersonalMailSet mail = start(PersonalMailSet.class, null);
		// logLines counts requests the backend saw, so an unchanged count shows neither button
		// sent anything.
		int requests = TestSupport.backend().logLines.size();
		for (int button : new int[] {R.id.mail_set_getcode, R.id.mail_set_sure}) {
			ShadowToast.reset();
			click(mail, button);
			toast(mail, R.string.toast_input_email);
		}
		TestSupport.settle(300);
		assertEquals(requests, TestSupport.backend().logLines.size()); // nothing sent
		assertFalse(mail.isFinishing());
	}

	@Test
	public void sosContactsLoadedAndSaved() {
		String uid = login();
		// Contacts are set as another client would, leaving some fields empty.
		TestSupport.post("/index.php/Api/User/setSos", Map.of("uid", uid, "u_sos_name1", "Anna", "u_sos_phone1", "139",
				"u_sos_name2", "Ben"));
		SOSSeting sos = start(SOSSeting.class, null);
		// The form fills asynchronously, so the test waits for a stored value to appear.
		assertTrue(TestSupport.waitFor(() -> "Ben".equals(text(sos, R.id.second_contact_name_et))));
		assertEquals("139", text(sos, R.id.first_contact_phone_et));
		put(sos, R.id.second_contact_name_et, "Carl");
		put(sos, R.id.second_contact_mail_et, "c@m.de");
		click(sos, R.id.sos_sure_btn);
		assertTrue(TestSupport.waitFor(sos::isFinishing));
		toast(sos, R.string.success);
		JSONObject saved = TestSupport.post("/index.php/Api/User/sosInfo", Map.of("uid", uid)).optJSONObject("body");
		assertEquals("Anna 139 Carl c@m.de", String.join(" ", saved.optString("u_sos_name1"), saved.optString("u_sos_phone1"),
				saved.optString("u_sos_name2"), saved.optString("u_sos_email2")));
		String info = HttpUrls.SOSINFO, set = HttpUrls.SOS_SET_URL;
		HttpUrls.SOSINFO = TestSupport.DOWN;
		SOSSeting offline = start(SOSSeting.class, null);
		// Restored right after start, so only the query sent while starting goes to DOWN.
		HttpUrls.SOSINFO = info;
		toast(offline, R.string.network_error);
		assertTrue(offline.isFinishing()); // no blank form to overwrite the contacts with
		SOSSeting again = start(SOSSeting.class, null);
		assertTrue(TestSupport.waitFor(() -> "Carl".equals(text(again, R.id.second_contact_name_et))));
		HttpUrls.SOS_SET_URL = TestSupport.DOWN;
		ShadowToast.reset();
		click(again, R.id.sos_sure_btn);
		HttpUrls.SOS_SET_URL = set;
		toast(again, R.string.network_error);
		TestSupport.user().edit().putString("userid", "999999").commit(); // an account the server no longer has
		click(again, R.id.sos_sure_btn);
		// The server refuses the unknown uid and its error_200 answer is shown as a toast; the
		// screen stays open.
		toast(again, R.string.error_200);
		assertFalse(again.isFinishing());
	}

	@Test
	public void addCarWithBrandAndPhoto() throws Exception {
		String uid = login();
		PersonalCenterActivity center = center();
		AddCarActivity add = start(AddCarActivity.class, tap(center, R.id.add_car_tv));
		Intent toBrand = tapForResult(add, R.id.add_carbrand);
		AddCarByBrand brands = start(AddCarByBrand.class, toBrand);
		((GridView) brandRows(brands)[1].findViewById(R.id.car_brand_grid)).performItemClick(null, 0, 0);
		shadowOf(add).receiveResult(toBrand, shadowOf(brands).getResultCode(), shadowOf(brands).getResultIntent());
		assertEquals("BMW", text(add, R.id.add_carbrand_tv));
		Intent toPhoto = tapForResult(add, R.id.imageView1);
		// what SelectPhotoActivity leaves (job 8): <imagename>.jpg in the pic folder
		jpeg(new File(FileUtils.picDir(add), toPhoto.getStringExtra("imagename") + ".jpg"), 150);
		shadowOf(add).receiveResult(toPhoto, Activity.RESULT_OK, null);
		put(add, R.id.car_brand_input, "X5");
		put(add, R.id.car_number_input, "A" + uid);
		put(add, R.id.engine_no_input, "E77");
		put(add, R.id.displacement_input, "3.0");
		click(add, R.id.btn_change);
		assertTrue(TestSupport.waitFor(add::isFinishing));
		toast(add, R.string.success);
		JSONObject car = TestSupport.backend().cars.values().stream().filter(c -> c.optString("car_number").equals("A" + uid))
				.findFirst().get();
		// The typed engine number E77 reaches the backend as E7700, and the car is stored under
		// the account's uid.
		assertEquals("X5 E7700 3.0 " + uid, String.join(" ", car.optString("car_type_num"), car.optString("car_engine_num"),
				car.optString("car_volume"), car.optString("uid")));
		assertTrue(car.optString("car_avator").contains("/Public/car/"));
		// Saving finishes the centre that opened the add screen and starts a new centre, which
		// shows the one car.
		assertTrue(center.isFinishing());
		assertEquals("X5", text(rows(start(PersonalCenterActivity.class, next(add)), 1).getChildAt(0), R.id.tv_personal_center_car_kind));
		AddCarActivity second = start(AddCarActivity.class, null); // no photo picked for this one
		put(second, R.id.car_number_input, "B" + uid);
		click(second, R.id.btn_change);
		assertTrue(TestSupport.waitFor(second::isFinishing));
		// A car saved without a picked photo has an empty car_avator.
		assertEquals("", TestSupport.backend().cars.values().stream().filter(c -> c.optString("car_number").equals("B" + uid))
				.findFirst().get().optString("car_avator"));
	}

	@Test
	public void brandsGroupedByLetterInOrder() {
		AddCarByBrand brands = start(AddCarByBrand.class, null);
		View[] rows = brandRows(brands);
		StringBuilder shown = new StringBuilder();
		for (View row : rows) {
			assertEquals(View.VISIBLE, row.findViewById(R.id.alpha).getVisibility());
			shown.append(' ').append(text(row, R.id.alpha)).append(':');
			GridView grid = row.findViewById(R.id.car_brand_grid);
			for (int j = 0; j < grid.getAdapter().getCount(); j++) {
				// Each grid item is a map whose car_name is the brand shown.
				shown.append(((Map<?, ?>) grid.getAdapter().getItem(j)).get("car_name")).append(',');
			}
		}
		assertEquals(" A:Audi, B:BMW,Buick, C:Chevrolet,Citroen, F:Ford, H:Honda, K:Kia, M:Mazda, N:Nissan, T:Toyota, V:Volkswagen,",
				shown.toString());
		((ListView) brands.findViewById(R.id.car_list)).performItemClick(rows[1], 1, 1); // the row, outside its grid
		assertEquals("B", ShadowToast.getTextOfLatestToast());
		((GridView) rows[2].findViewById(R.id.car_brand_grid)).performItemClick(null, 1, 1);
		// Position 1 of the third letter group is returned with result code 10009 in the carBrand
		// extra.
		assertEquals(10009, shadowOf(brands).getResultCode());
		assertEquals("Citroen", shadowOf(brands).getResultIntent().getStringExtra("carBrand"));
	}

	@Test
	public void editCarShowsTheServersAnswer() {
		String id = userWithCar();
		CarManage manage = openCar(center()).get();
		AddCarActivity edit = start(AddCarActivity.class, tap(manage, R.id.btn_change));
		// Opening the edit screen finishes CarManage.
		assertTrue(manage.isFinishing());
		assertEquals(edit.getString(R.string.edit_car), text(edit, R.id.title));
		assertEquals("Audi Golf N 2012 C-1", String.join(" ", text(edit, R.id.add_carbrand_tv), text(edit, R.id.car_brand_input),
				text(edit, R.id.car_number_input).replaceAll("\\d", ""), text(edit, R.id.car_year_input), text(edit, R.id.registtrantion_input)));
		put(edit, R.id.car_brand_input, "Golf GTI");
		String url = HttpUrls.EDITCAR;
		HttpUrls.EDITCAR = TestSupport.DOWN;
		click(edit, R.id.btn_change);
		HttpUrls.EDITCAR = url;
		toast(edit, R.string.network_error);
		// After a network error the progress dialog is closed again.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		click(edit, R.id.btn_change);
		// the car id goes under an empty name, which the backend drops: its 217 answer is shown
		toast(edit, R.string.error_217);
		// Neither failed save changed the car's type on the server.
		assertEquals("Golf", TestSupport.backend().cars.get(id).optString("car_type_num"));
	}

	@Test
	public void colourTapReturnsColour() {
		String url = HttpUrls.CARCOLORURL;
		HttpUrls.CARCOLORURL = TestSupport.backend().baseUrl() + "/index.php/Api/Login/logout"; // answers 200 without body
		start(PlusCarColorActivity.class, null); // its reply comes during the waits below, and must not crash
		HttpUrls.CARCOLORURL = url;
		PlusCarColorActivity colours = start(PlusCarColorActivity.class, null);
		ListView list = colours.findViewById(R.id.lv_plus_car_color);
		// The list fills asynchronously and is expected to hold ten colours.
		assertTrue(TestSupport.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 10));
		assertEquals("Black", text(list.getAdapter().getView(0, null, list), R.id.tv_lan_item));
		list.performItemClick(null, 2, 2);
		assertEquals(10002, shadowOf(colours).getResultCode());
		// Position 2 is returned with result code 10002 in the color extra, and the screen
		// finishes.
		assertEquals("Silver", shadowOf(colours).getResultIntent().getStringExtra("color"));
		assertTrue(colours.isFinishing());
	}

	@Test
	public void manageCarAlarmResetAndDelete() {
		String id = userWithCar();
		PersonalCenterActivity center = center();
		CarManage manage = openCar(center).get();
		assertEquals("Golf N EN1 2012 1.4", String.join(" ", text(manage, R.id.carmanage_car_kind_tv), text(manage, R.id.textView2)
				.replaceAll("\\d", ""), text(manage, R.id.car_engine_tv), text(manage, R.id.car_year_tv), text(manage, R.id.registtrantion_tv)));
		CheckBox alarm = manage.findViewById(R.id.option_box);
		assertTrue(alarm.isChecked());
		alarm.performClick();
		// The alarm box starts checked; unchecking it stores anfstop false in the car's
		// preferences.
		assertFalse(prefs("car" + id).getBoolean("anfstop", true));
		click(manage, R.id.huifuchuchang_container);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_sure).performClick();
		// Confirming the reset dialog closes it.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		click(manage, R.id.car_manager_delete);
		assertEquals(manage.getString(R.string.confirm_to_deletecar), text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.textView1));
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_sure).performClick();
		assertTrue(TestSupport.waitFor(manage::isFinishing));
		assertFalse(TestSupport.backend().cars.containsKey(id));
		assertTrue(prefs("car" + id).getAll().isEmpty()); // nothing a late commit could write back
		toast(manage, R.string.toast_deletecar_success);
		// After the delete the old centre is finished and a new one is started from CarManage.
		assertTrue(center.isFinishing());
		opens(PersonalCenterActivity.class, next(manage));
	}

	@Test
	public void bindAndUnbindDevice() throws Exception {
		String id = userWithCar();
		TestSupport.backend().devices.get(SEED).put("car_id", ""); // the seed device is free for this test
		ActivityController<CarManage> controller = openCar(center());
		CarManage manage = controller.get();
		TextView label = manage.findViewById(R.id.cartach_bind_text);
		assertEquals(manage.getString(R.string.bind), label.getText().toString());
		label.performClick();
		BindChezaiyi bind = start(BindChezaiyi.class, next(manage));
		assertEquals(SEED, text(bind, R.id.bind_czy_name));
		put(bind, R.id.bind_czy_pwd, "123456");
		click(bind, R.id.bind_czy_btn);
		assertTrue(TestSupport.waitFor(bind::isFinishing));
		toast(bind, R.string.toast_bind_success);
		Map<String, ?> car = prefs("car" + id).getAll();
		// A successful bind stores the device's id, chat name and password in the car's
		// preferences.
		assertEquals(SEED + " car" + SEED + " 123456", car.get("tachid") + " " + car.get("tachhuanxin") + " " + car.get("tachpwd"));
		assertEquals(SEED, TestSupport.backend().cars.get(id).optString("car_tach_id"));
		// Pausing and resuming makes CarManage re-read the binding, so the label turns to unbind
		// and the id shows.
		controller.pause().resume();
		assertEquals(manage.getString(R.string.unbind) + " ID:" + SEED, label.getText() + " " + text(manage, R.id.chezaiyi_id));
		label.performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_sure).performClick();
		// The unbind answer arrives asynchronously, so the test waits for the label to turn back.
		assertTrue(TestSupport.waitFor(() -> manage.getString(R.string.bind).equals(label.getText().toString())));
		car = prefs("car" + id).getAll();
		assertFalse(car.containsKey("tachid") || car.containsKey("tachhuanxin") || car.containsKey("tachpwd"));
		assertEquals("", TestSupport.backend().devices.get(SEED).optString("car_id"));
		// The dialog's yes button opens BindChezaiyi and closes the dialog.
		BindTachDialog ask = new BindTachDialog(manage);
		ask.show();
		ask.findViewById(R.id.binddialog_btn_yes).performClick();
		opens(BindChezaiyi.class, next(manage));
		assertFalse(ask.isShowing());
	}

	@Test
	public void bindErrorCodesShownAsToasts() throws Exception {
		String id = userWithCar();
		String other = "D" + id;
		TestSupport.backend().devices.put(other, new JSONObject().put("tach_id", other).put("tach_pwd", "654321")
				.put("huaixing", "car" + other).put("car_id", "another car"));
		CarManage manage = openCar(center()).get();
		BindChezaiyi bind = start(BindChezaiyi.class, tap(manage, R.id.cartach_bind_text));
		// Each case pairs with the error of the same index: an id other than the seeded ones, the
		// seeded device with another password, and the device just added as bound to another car.
		String[][] cases = {{"20160405125019999999", "123456"}, {SEED, "000000"}, {other, "654321"}};
		int[] errors = {R.string.error_702, R.string.error_703, R.string.error_705};
		for (int i = 0; i < 3; i++) {
			put(bind, R.id.bind_czy_name, cases[i][0]);
			put(bind, R.id.bind_czy_pwd, cases[i][1]);
			// Resetting makes each case wait for its own toast.
			ShadowToast.reset();
			click(bind, R.id.bind_czy_btn);
			toast(bind, errors[i]);
		}
		String url = HttpUrls.BINDTACH;
		HttpUrls.BINDTACH = TestSupport.DOWN;
		click(bind, R.id.bind_czy_btn);
		HttpUrls.BINDTACH = url;
		toast(bind, R.string.network_error);
		// After the network error the progress dialog is closed and the screen stays open for
		// another try.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertFalse(bind.isFinishing());
		assertEquals("", prefs("car" + id).getString("tachid", null)); // as the car list left it
		assertEquals("", TestSupport.backend().cars.get(id).optString("car_tach_id"));
	}
}
