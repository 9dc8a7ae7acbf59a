/*
 * Drives the voyage plan screens and a voyage's report write and read screens through Robolectric
 * against a local shore server. setUp starts the server and gives each test its own database tag,
 * and tearDown stops the server. Tests act on the screens the way a user would, then check results
 * both on screen and by asking the shore server directly over HTTP through ask, voyage and report.
 * Taps that follow another tap go through pauseForClick because the app drops taps that come too
 * close together.
 */
package com.zaltanix.ship;

import static com.zaltanix.ship.Screens.useThisMachine;
import static com.zaltanix.ship.Screens.await;
import static com.zaltanix.ship.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zaltanix.ship.activity.ActivityReportHistory;
import com.zaltanix.ship.activity.ActivityVoyageHistory;
import com.zaltanix.ship.activity.ReadAnchorReportActivity;
import com.zaltanix.ship.activity.ReadBerthReportActivity;
import com.zaltanix.ship.activity.ReadDepartReportActivity;
import com.zaltanix.ship.activity.ReadNoonReportActivity;
import com.zaltanix.ship.activity.ReadVoyageReportActivity;
import com.zaltanix.ship.activity.VoyageDetailActivity;
import com.zaltanix.ship.activity.VoyageManagerActivity;
import com.zaltanix.ship.activity.WriteAnchorWriteReportActivity;
import com.zaltanix.ship.activity.WriteBerthWriteReportActivity;
import com.zaltanix.ship.activity.WriteDepartWriteReportActivity;
import com.zaltanix.ship.activity.WriteNoonWriteReportActivity;
import com.zaltanix.ship.activity.WriteVoyageWriteReportActivity;
import com.zaltanix.ship.db.DBHelper;
import com.zaltanix.ship.model.db.DbVoyagePlan;
import com.zaltanix.ship.model.report.DynamicReport;
import com.zaltanix.ship.model.report.VoyagePlan;
import com.zaltanix.ship.util.GsonUtil;
import com.zaltanix.ship.util.SharedPreferencesUtils;
import com.zaltanix.ship.view.ReportRemarkView;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import shore.ShoreServer;

/**
 * Voyage plans (list, detail, start, stop), the voyage history, and a voyage's dynamic reports (write, list, read,
 * edit, delete) against the shore stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class VoyageReportTest {

    /**
     * Voyage 402 with status 2, the same status that voyage 403 reports to the shore server once
     * it has been started.
     */
    private static final String UNDER_WAY = "{voyage_id:'402',voyage_name:'V2402 Singapore-Shanghai',status:'2'}";

    private ShoreServer shore;
    private Context app;

    @Before
    public void setUp() throws Exception {
        shore = new ShoreServer().start(80, 8115);
        app = RuntimeEnvironment.getApplication();
        useThisMachine();
        SharedPreferencesUtils.setString(app, "user_id", "1001");
        SharedPreferencesUtils.setString(app, "ship_mmsi", "413000001");
        // A nanoTime tag gives each test a fresh database, so rows stored by earlier tests cannot
        // change counts such as the single draft row checked later.
        DBHelper.setTag("voyage-test-" + System.nanoTime());
    }

    @After
    public void tearDown() throws Exception {
        shore.stop();
    }

    @Test
    public void voyageListedOpenedStartedWhileAnotherRunsThenStopped() {
        VoyageManagerActivity manager = Robolectric.buildActivity(VoyageManagerActivity.class).setup().get();
        ListView list = manager.findViewById(R.id.list_view);
        // The three plans come from the shore server, and the item at position 2 is voyage 403.
        waitFor(() -> list.getAdapter().getCount() == 3);
        Intent open = click(manager, list, 2);
        assertEquals(403, ((DbVoyagePlan) open.getSerializableExtra("voyage_info")).getVoyageId());

        VoyageDetailActivity detail = Robolectric.buildActivity(VoyageDetailActivity.class, open).setup().get();
        waitFor(() -> "Steel coils".equals(text(detail, R.id.voyage_detail_cargo)));
        assertEquals(status(1), text(detail, R.id.voyage_status));
        assertEquals("Bulk(1200.0)", text(detail, R.id.voyage_detail_cargo_type));
        // Before starting, status 1 is shown and the stop button is hidden.
        assertEquals(View.GONE, detail.findViewById(R.id.btn_stop).getVisibility());

        // Voyage 402 is under way: the app asks first, and starting 403 ends it.
        detail.findViewById(R.id.btn_start).performClick();
        // The alert appears only because voyage 402 is under way; pressing message_resend_cancel
        // here lets the start go ahead and brings up the time dialog.
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        click(ShadowDialog.getLatestDialog(), R.id.message_resend_cancel);
        confirmTime();
        waitFor(() -> status(2).equals(text(detail, R.id.voyage_status)));
        assertEquals(View.VISIBLE, detail.findViewById(R.id.btn_stop).getVisibility());
        assertEquals("2", voyage("403").get("status").getAsString());
        // Starting 403 moves the running voyage 402 to status 3 on the shore server.
        assertEquals("3", voyage("402").get("status").getAsString());

        detail.findViewById(R.id.btn_stop).performClick();
        confirmTime();
        waitFor(() -> status(3).equals(text(detail, R.id.voyage_status)));
        assertEquals(View.GONE, detail.findViewById(R.id.btn_stop).getVisibility());
        assertEquals("3", voyage("403").get("status").getAsString());
    }

    @Test
    public void voyageListShownAgainOfflineListsEachPlanOnce() {
        ActivityController<VoyageManagerActivity> manager = Robolectric.buildActivity(VoyageManagerActivity.class).setup();
        ListView list = manager.get().findViewById(R.id.list_view);
        waitFor(() -> list.getAdapter().getCount() == 3);
        ConnectivityManager network = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the app sees itself offline; the stop and restart cycle then
        // reloads the list, which must still hold three rows rather than six.
        shadowOf(network).setActiveNetworkInfo(null);
        manager.pause().stop().restart().resume();
        assertEquals(3, list.getAdapter().getCount());
    }

    @Test
    public void decliningTheCurrentVoyageAlertStartsNothing() {
        DbVoyagePlan plan = new DbVoyagePlan();
        plan.setVoyageId(403);
        VoyageDetailActivity detail = Robolectric.buildActivity(VoyageDetailActivity.class,
                new Intent(app, VoyageDetailActivity.class).putExtra("voyage_info", plan)).setup().get();
        waitFor(() -> detail.findViewById(R.id.btn_start).isShown());
        detail.findViewById(R.id.btn_start).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        Dialog alert = ShadowDialog.getLatestDialog();
        // Here message_resend_send declines, so the alert closes and no time dialog follows it,
        // which is why the latest dialog is still the alert and 403 stays at status 1.
        click(alert, R.id.message_resend_send);
        assertFalse(alert.isShowing());
        assertTrue(ShadowDialog.getLatestDialog() == alert);
        assertEquals("1", voyage("403").get("status").getAsString());
    }

    @Test
    public void historyOpensTheVoyageItLists() {
        ActivityVoyageHistory history = Robolectric.buildActivity(ActivityVoyageHistory.class).setup().get();
        ListView list = history.findViewById(R.id.voyage_history_list);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals(app.getString(R.string.text_voyage_item_route_, "Shanghai - Singapore"), text(row, R.id.voyage_history_route));
        // The row shows the voyage's time as 166.7, formatted through the same string resource.
        assertEquals(app.getString(R.string.text_voyage_item_time_, "166.7"), text(row, R.id.voyage_history_time));
        Intent open = click(history, list, 0);

        VoyageDetailActivity detail = Robolectric.buildActivity(VoyageDetailActivity.class, open).setup().get();
        waitFor(() -> status(3).equals(text(detail, R.id.voyage_status)));
        assertEquals(app.getString(R.string.voyage_detail_title, "V2401 Shanghai-Singapore"), text(detail, R.id.activity_title));
        assertEquals("Singapore", text(detail, R.id.voyage_detail_arrival));
    }

    @Test
    public void noonReportWrittenIsListedAndReadBack() {
        WriteNoonWriteReportActivity write = Robolectric.buildActivity(WriteNoonWriteReportActivity.class,
                new Intent(app, WriteNoonWriteReportActivity.class).putExtra("voyage_info", underWay())).setup().get();
        fillNoon(write);
        ((ReportRemarkView) write.findViewById(R.id.text_remark)).setText("Fair sea");
        // The ETA as the user picks it: a day in the date picker, then the time.
        pauseForClick();
        write.findViewById(R.id.linear_eta_click).performClick();
        // The click only queues the date fragment; executing pending transactions makes it
        // findable under the tag "date".
        write.getFragmentManager().executePendingTransactions();
        DatePickerDialog date = (DatePickerDialog) write.getFragmentManager().findFragmentByTag("date");
        // Calendar.DECEMBER is 11 because Calendar months count from zero, so the field later
        // reads 2026-12-21.
        date.onDayOfMonthSelected(2026, Calendar.DECEMBER, 21);
        date.getDialog().findViewById(com.wdullaer.materialdatetimepicker.R.id.mdtp_ok).performClick();
        Dialog time = ShadowDialog.getLatestDialog();
        ((TimePicker) time.findViewById(R.id.time_picker)).setHour(9);
        ((TimePicker) time.findViewById(R.id.time_picker)).setMinute(30);
        click(time, R.id.button_confirm);
        assertEquals("2026-12-21 09:30", text(write, R.id.text_eta));
        submit(write);
        waitFor(write::isFinishing);

        ActivityReportHistory history = Robolectric.buildActivity(ActivityReportHistory.class,
                new Intent(app, ActivityReportHistory.class).putExtra("voyage_info", underWay())).setup().get();
        ListView list = history.findViewById(R.id.report_history_list);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        assertEquals(app.getString(R.string.report_type_noon), text(list.getAdapter().getView(0, null, list), R.id.report_history_type));
        Intent open = click(history, list, 0);
        // Clicking a noon row must open the noon read screen, not a generic one.
        assertEquals(ReadNoonReportActivity.class.getName(), open.getComponent().getClassName());

        ReadNoonReportActivity read = Robolectric.buildActivity(ReadNoonReportActivity.class, open).setup().get();
        waitFor(() -> "Fair sea".equals(text(read, R.id.text_remark)));
        assertEquals("31°30.00′N 121°45.00′E", text(read, R.id.text_position));
        assertEquals("12.5", text(read, R.id.text_speed));
        assertEquals("Busan", text(read, R.id.text_eap));
        assertEquals("2026-12-21 09:30", text(read, R.id.text_eta));
        assertEquals("80", text(read, R.id.text_rpm));
    }

    @Test
    public void departureVoyageAnchorAndBerthReportsWrittenAndReadBack() {
        String at = "2026-12-18 08:00";
        // Each report type is written and then read back by the id the shore server lists first,
        // checking one field only that screen shows.
        readBack(write(WriteDepartWriteReportActivity.class, "text_position", "31°30.00′N 121°45.00′E", "text_course", "90",
                "text_speed", "12.5", "text_cargo_time", at), ReadDepartReportActivity.class, R.id.text_cargo_time, at);
        readBack(write(WriteVoyageWriteReportActivity.class, "text_position", "31°30.00′N 121°45.00′E", "text_course", "90",
                "text_speed", "12.5", "text_eap", "Busan", "text_eta", at, "text_weather", "Fog|rain", "text_pressure", "1013"),
                ReadVoyageReportActivity.class, R.id.text_pressure, "1013");
        readBack(write(WriteAnchorWriteReportActivity.class, "text_position", "31°30.00′N 121°45.00′E",
                "text_anchor_time", at, "text_anchor_name", "Wusong"), ReadAnchorReportActivity.class, R.id.text_anchor_name, "Wusong");
        readBack(write(WriteBerthWriteReportActivity.class, "text_berth_time", at, "text_berth_name", "B7",
                "text_load_unload_weight", "500"), ReadBerthReportActivity.class, R.id.text_load_unload_weight, "500.0");
    }

    @Test
    public void reportOfAHistoryVoyageOffersNoMenu() {
        // Status 9 on the voyage makes the read screen hide its menu button.
        Intent intent = new Intent(app, ReadNoonReportActivity.class).putExtra("report_id", seedNoonReport())
                .putExtra("voyage_info", GsonUtil.getObject("{voyage_id:'402',status:'9'}", VoyagePlan.class));
        ReadNoonReportActivity read = Robolectric.buildActivity(ReadNoonReportActivity.class, intent).setup().get();
        waitFor(() -> "Fair sea".equals(text(read, R.id.text_remark)));
        assertEquals(View.GONE, read.findViewById(R.id.fragment_refresh).getVisibility());
    }

    @Test
    public void editedNoonReportReadsBackChanged() {
        String id = seedNoonReport();
        ReadNoonReportActivity read = openNoon(id);
        // Item 1 is edit, which starts the write screen filled from the report.
        menu(read, 1);
        Intent edit = shadowOf(read).getNextStartedActivity();
        assertEquals(WriteNoonWriteReportActivity.class.getName(), edit.getComponent().getClassName());

        WriteNoonWriteReportActivity write = Robolectric.buildActivity(WriteNoonWriteReportActivity.class, edit).setup().get();
        assertEquals("12.5", text(write, R.id.text_speed));
        // The write screen keeps the report's original time instead of setting a new one.
        assertEquals(text(read, R.id.text_time), text(write, R.id.text_time));
        set(write, R.id.text_speed, "9.5");
        submit(write);
        waitFor(write::isFinishing);
        // The shore server holds the edited speed before the read screen is opened again.
        assertEquals("9.5", report(id).get("speed").getAsString());

        ReadNoonReportActivity again = openNoon(id);
        assertEquals("9.5", text(again, R.id.text_speed));
    }

    @Test
    public void deletedNoonReportIsGone() {
        String id = seedNoonReport();
        ReadNoonReportActivity read = openNoon(id);
        menu(read, 0);
        waitFor(read::isFinishing);
        assertEquals(app.getString(R.string.toast_delete_success), ShadowToast.getTextOfLatestToast());
        // getAsJsonObject returns null when the answer has no report member, which is how a
        // deleted report shows.
        assertNull(report(id));
    }

    @Test
    public void deletedDepartureReportIsGoneFromShoreAndTheList() {
        String at = "2026-12-18 08:00";
        String id = write(WriteDepartWriteReportActivity.class, "text_position", "31°30.00′N 121°45.00′E", "text_course", "90",
                "text_speed", "12.5", "text_cargo_time", at);
        Activity read = readBack(id, ReadDepartReportActivity.class, R.id.text_cargo_time, at);
        menu(read, 0);
        waitFor(read::isFinishing);
        assertEquals(app.getString(R.string.toast_delete_success), ShadowToast.getTextOfLatestToast());
        assertNull(report(id));
        ActivityReportHistory history = Robolectric.buildActivity(ActivityReportHistory.class,
                new Intent(app, ActivityReportHistory.class).putExtra("voyage_info", underWay())).setup().get();
        ListView list = history.findViewById(R.id.report_history_list);
        waitFor(() -> list.getAdapter() != null);
        // The history is rebuilt from the shore server, so the deleted departure report must not
        // be listed.
        assertEquals(0, list.getAdapter().getCount());
    }

    @Test
    public void emptyRequiredFieldGivesItsMessageAndSendsNothing() {
        WriteNoonWriteReportActivity write = Robolectric.buildActivity(WriteNoonWriteReportActivity.class,
                new Intent(app, WriteNoonWriteReportActivity.class).putExtra("voyage_info", underWay())).setup().get();
        fillNoon(write);
        set(write, R.id.text_eap, "");
        submit(write);
        assertEquals(app.getString(R.string.error_eap_null), ShadowToast.getTextOfLatestToast());
        assertFalse(write.isFinishing());
        // Code 000022 lists voyage 402's reports under r.simple; an empty array proves the
        // validation stopped the send.
        assertTrue(ask("000022", "402").getAsJsonObject("r").getAsJsonArray("simple").isEmpty());
    }

    @Test
    public void refusedReportKeepsItsValuesForTheNextOne() throws Exception {
        // The stand-in knows no voyage 999 and refuses the report.
        Intent intent = new Intent(app, WriteNoonWriteReportActivity.class)
                .putExtra("voyage_info", GsonUtil.getObject("{voyage_id:'999',status:'2'}", VoyagePlan.class));
        WriteNoonWriteReportActivity write = Robolectric.buildActivity(WriteNoonWriteReportActivity.class, intent).setup().get();
        fillNoon(write);
        submit(write);
        waitFor(() -> app.getString(R.string.toast_send_message_fail).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(write.isFinishing());

        // Leaving keeps the form in the same row.
        set(write, R.id.text_speed, "13.5");
        write.onBackPressed();
        // Leaving after a refused send keeps one draft row of report type 1 instead of adding a
        // second.
        assertEquals(1, DBHelper.getDbManager().selector(DynamicReport.class).where("report_type", "=", 1).count());

        WriteNoonWriteReportActivity next = Robolectric.buildActivity(WriteNoonWriteReportActivity.class, intent).setup().get();
        assertEquals("13.5", text(next, R.id.text_speed));
        // The status spinner opens at position 0 even though the other values are carried over.
        assertEquals(0, ((Spinner) next.findViewById(R.id.text_status)).getSelectedItemPosition());
        // A number half typed does not stop the user leaving.
        set(next, R.id.text_speed, ".");
        next.onBackPressed();
        assertTrue(next.isFinishing());
    }

    /** Fills a new report for voyage 402 (field id, text, …) and sends it; returns the id the stand-in lists first. */
    private String write(Class<? extends Activity> screen, String... fields) {
        Activity write = Robolectric.buildActivity(screen, new Intent(app, screen).putExtra("voyage_info", underWay())).setup().get();
        // fields alternates id name and text, and names are resolved to resource ids; an odd count
        // throws on fields[i + 1].
        for (int i = 0; i < fields.length; i += 2) {
            set(write, app.getResources().getIdentifier(fields[i], "id", app.getPackageName()), fields[i + 1]);
        }
        submit(write);
        waitFor(write::isFinishing);
        return ask("000022", "402").getAsJsonObject("r").getAsJsonArray("simple").get(0).getAsJsonObject().get("id").getAsString();
    }

    private Activity readBack(String id, Class<? extends Activity> screen, int field, String value) {
        Intent intent = new Intent(app, screen).putExtra("report_id", id).putExtra("voyage_info", underWay());
        Activity read = Robolectric.buildActivity(screen, intent).setup().get();
        waitFor(() -> value.equals(text(read, field)));
        return read;
    }

    static VoyagePlan underWay() {
        return GsonUtil.getObject(UNDER_WAY, VoyagePlan.class);
    }

    static void fillNoon(Activity write) {
        set(write, R.id.text_position, "31°30.00′N 121°45.00′E");
        set(write, R.id.text_course, "90");
        set(write, R.id.text_speed, "12.5");
        set(write, R.id.text_eap, "Busan");
        set(write, R.id.text_eta, "2026-12-20 08:00");
        set(write, R.id.text_rpm, "80");
    }

    /** A noon report for voyage 402 as the write screen sends it; returns its id. */
    private static String seedNoonReport() {
        // Twenty-six values joined by pipes, with the remark Fair sea and voyage 402 near the end;
        // openNoon waits for that remark.
        String[] v = {"1", "1781913600", "73050000", "18900000", "90.0", "12.5", "", "", "2", "Busan", "1782000000", "80",
                "", "", "", "", "", "-1", "", "-1", "", "", "", "Fair sea", "402", ""};
        // Code 000025 stores the report on the shore server and answers with its new id.
        return ask("000025", String.join("|", v)).get("id").getAsString();
    }

    private ReadNoonReportActivity openNoon(String id) {
        Intent intent = new Intent(app, ReadNoonReportActivity.class).putExtra("report_id", id).putExtra("voyage_info", underWay());
        ReadNoonReportActivity read = Robolectric.buildActivity(ReadNoonReportActivity.class, intent).setup().get();
        waitFor(() -> "Fair sea".equals(text(read, R.id.text_remark)));
        return read;
    }

    /** Opens the report menu and picks an item: 0 delete, 1 edit. */
    static void menu(Activity read, int item) {
        // The menu item is looked up by its item id, not its position, so ids 0 and 1 must stay
        // delete and edit.
        read.findViewById(R.id.fragment_refresh).performClick();
        android.widget.PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
    }

    static void submit(Activity write) {
        pauseForClick();
        write.findViewById(R.id.button_report_submit).performClick();
    }

    /** Picks the time in the start/stop dialog. */
    private static void confirmTime() {
        // The earlier alert can still be the latest dialog, so this waits for one that holds
        // btn_start_sail_y and is showing.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.btn_start_sail_y) != null
                && ShadowDialog.getLatestDialog().isShowing());
        pauseForClick();
        click(ShadowDialog.getLatestDialog(), R.id.btn_start_sail_y);
    }

    /** The app ignores a tap within 800 ms of the one before. */
    private static void pauseForClick() {
        try {
            // 850 ms clears the 800 ms window by 50 ms.
            Thread.sleep(850);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    private static Intent click(Activity activity, ListView list, int position) {
        // The row view is built from the adapter and passed with position as both position and id;
        // the Intent the click started is obtained through await.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        return await(activity);
    }

    private static void click(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
    }

    private static void set(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private String status(int status) {
        // Indexes R.array.voyage_detail_status, so status 1, 2 and 3 give the labels the detail
        // screen shows.
        return app.getResources().getStringArray(R.array.voyage_detail_status)[status];
    }

    /** What the stand-in answers to a code, asked as the app asks. */
    private static JsonObject ask(String code, String v) {
        // v is URL-encoded because values carry pipes, spaces and non-ASCII text; the answer is
        // parsed as a single JSON object.
        try (InputStream in = new URL("http://127.0.0.1/AppService/" + code + "?v=" + URLEncoder.encode(v, "UTF-8")).openStream()) {
            return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static JsonObject voyage(String id) {
        // Code 800107 takes the user id 1001 and the voyage id joined by a pipe, and the plan
        // comes back under r.
        return ask("800107", "1001|" + id).getAsJsonObject("r");
    }

    private static JsonObject report(String id) {
        // Code 000028 returns the report under report, or no such member once it has been deleted.
        return ask("000028", id).getAsJsonObject("report");
    }
}
