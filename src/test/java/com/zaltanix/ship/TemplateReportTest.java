/*
 * Drives the home screen's Workbench and the report screens against a ShoreServer that one
 * class-level setup starts for all tests. Each test signs in again as ship01 and starts from a
 * fresh MainActivity. The private helpers act as a user would: they tap with a pause, fill dialogs
 * found through ShadowDialog, and pull to refresh. The tests then check both the screens and the
 * server's report store. Reports sent by one test stay on that server for later tests, so counts
 * are compared relative to their own starting value.
 */
package com.zaltanix.ship;

import static com.zaltanix.ship.Screens.forgetEarlierTests;
import static com.zaltanix.ship.Screens.useThisMachine;
import static com.zaltanix.ship.Screens.await;
import static com.zaltanix.ship.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.zaltanix.ship.activity.MainActivity;
import com.zaltanix.ship.activity.ReadReportActivity;
import com.zaltanix.ship.activity.ReportManagerActivity;
import com.zaltanix.ship.activity.WriteReportActivity;
import com.zaltanix.ship.db.DBHelper;
import com.zaltanix.ship.model.db.DbReport;
import com.zaltanix.ship.model.db.DbVoyagePlan;
import com.zaltanix.ship.view.report.LocationView;
import com.zaltanix.ship.view.report.MyEditView;
import com.zaltanix.ship.view.report.OptionsView;
import com.zaltanix.ship.view.report.TextAreaView;
import com.zaltanix.ship.view.report.TimeSelectView;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import shore.ShoreServer;

/**
 * The Workbench tab and the template reports against the shore stand-in: counts and template rows, writing and
 * sending a Noon Report, the report manager, reading, modifying and deleting a report.
 */
@RunWith(RobolectricTestRunner.class)
public class TemplateReportTest {

    /**
     * The server outlives single tests; its reports store is what tests read to see what the app
     * actually sent.
     */
    private static ShoreServer shore;

    @BeforeClass
    public static void startShore() throws Exception {
        shore = new ShoreServer().start(80, 8115).socket(9999);
    }

    @AfterClass
    public static void stopShore() throws Exception {
        shore.stop();
    }

    private Context app;
    private MainActivity home;

    /**
     * The preferences are reset because each test gets a new application. forgetEarlierTests is
     * called with no event classes, so it only frees EventBus's main poster and drops an old link.
     * The intent that signIn returns after login and the first sync is what builds the home
     * screen.
     */
    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        useThisMachine();
        forgetEarlierTests();
        home = Robolectric.buildActivity(MainActivity.class, Screens.signIn("ship01", "ship-pass")).setup().get();
    }

    @Test
    public void workbenchShowsCountsAndOneRowPerTemplate() {
        RecyclerView rows = workbenchRows();
        // texts reads attached row views only, so this check depends on workbenchRows having
        // waited for all three rows.
        assertEquals(List.of("Write Noon Report", "Write Arrival Report", "Report manager"), texts(rows));
        // Voyage 402 is under way and 403 ready; report 601 was made today.
        waitFor(() -> text(home, R.id.txt_number_voyage).equals("2"));
        // At least one rather than exactly one, because reports sent by other tests on the shared
        // server also count.
        assertTrue(Integer.parseInt(text(home, R.id.txt_number_report)) >= 1);

        // The voyage tile only shows a toast; it starts no screen.
        home.findViewById(R.id.view_voyage_count).performClick();
        assertEquals(app.getString(R.string.go_voyageManager_toast), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void reportTileAndLastRowOpenTheManagerFromTheServer() {
        home.findViewById(R.id.view_report_count).performClick();
        Intent tile = shadowOf(home).getNextStartedActivity();
        assertEquals(ReportManagerActivity.class.getName(), tile.getComponent().getClassName());
        // getIntExtra falls back to 0, so a missing type extra fails here rather than passing
        // silently.
        assertEquals(1, tile.getIntExtra("type", 0));

        RecyclerView rows = workbenchRows();
        // The last adapter position is the Report manager row; this reaches its holder through the
        // adapter, not through the child order.
        rows.findViewHolderForAdapterPosition(rows.getAdapter().getItemCount() - 1).itemView.performClick();
        Intent row = shadowOf(home).getNextStartedActivity();
        assertEquals(ReportManagerActivity.class.getName(), row.getComponent().getClassName());
        assertEquals(1, row.getIntExtra("type", 0));
    }

    @Test
    public void noonReportIsSentStoredAndCounted() throws Exception {
        workbenchRows();
        TextView count = home.findViewById(R.id.txt_number_report);
        // Waits for the first count to arrive before reading it, otherwise before could be the
        // placeholder 0.
        waitFor(() -> !count.getText().toString().equals("0"));
        int before = Integer.parseInt(count.getText().toString());

        long id = sendNoonReport("V2402", "12.5");
        JsonObject values = shore.reports.find("1001", String.valueOf(id)).getAsJsonObject("values");
        // The position entered as 31/10 with N and 121/30 is sent as two separate formatted
        // values.
        assertEquals("31°10′N", values.get("1011").getAsString());
        assertEquals("121°30′E", values.get("1017").getAsString());
        assertEquals("12.5", values.get("1012").getAsString());
        // The server holds the report time in seconds: the picker was set to today 08:00, and
        // eightToday() gives that in milliseconds.
        assertEquals(String.valueOf(eightToday() / 1000), values.get("1014").getAsString());
        assertEquals("2", values.get("1015").getAsString());
        assertEquals("Calm sea", values.get("1016").getAsString());

        pull(home.findViewById(R.id.fragment_refresh_view));
        // Only the pull refetches the count; it should rise by exactly this one report.
        waitFor(() -> count.getText().toString().equals(String.valueOf(before + 1)));
    }

    @Test
    public void sentReportIsListedReadModifiedAndDeleted() throws Exception {
        long id = sendNoonReport("V2402", "12.5");

        ReadReportActivity read = readFromManager(id);
        assertEquals("31°10′N 121°30′E", text(find(read, LocationView.class, 0), R.id.content));
        assertEquals("12.5", text(find(read, MyEditView.class, 0), R.id.et_context));
        // Only the time part is fixed; the date part depends on today and on how the screen
        // formats dates.
        assertTrue(text(find(read, TimeSelectView.class, 0), R.id.txt_time).endsWith(" 08:00"));
        assertEquals("Rain", text(find(read, OptionsView.class, 0), R.id.content));
        assertEquals("Calm sea", text(find(read, TextAreaView.class, 0), R.id.view_edit_text));
        assertEquals("V2402", text(read, R.id.voyage_name));

        // Modify makes the shown report editable in the same activity; submit then sends the
        // changed values.
        tap(read.findViewById(R.id.activity_modify));
        ((EditText) find(read, MyEditView.class, 0).findViewById(R.id.et_context)).setText("14");
        // '|' and ',' separate the report's fields and values, so a text loses them.
        ((EditText) find(read, TextAreaView.class, 0).findViewById(R.id.view_edit_text)).setText("Calm, then | swell");
        tap(read.findViewById(R.id.submit));
        assertTrue(read.isFinishing());
        waitFor(() -> "14".equals(shore.reports.find("1001", String.valueOf(id)).getAsJsonObject("values").get("1012").getAsString()));
        // Worked example of that rule: "Calm, then | swell" loses the comma and the bar, and the
        // two spaces around the bar remain.
        assertEquals("Calm then  swell", shore.reports.find("1001", String.valueOf(id)).getAsJsonObject("values").get("1016").getAsString());
        read = readFromManager(id);
        assertEquals("14", text(find(read, MyEditView.class, 0), R.id.et_context));
        // An item left untouched while modifying keeps its earlier value.
        assertEquals("Rain", text(find(read, OptionsView.class, 0), R.id.content));

        tap(read.findViewById(R.id.activity_delete));
        // Pressing message_resend_cancel in this dialog goes ahead with the delete, as the checks
        // that follow show.
        ShadowDialog.getLatestDialog().findViewById(R.id.message_resend_cancel).performClick();
        assertTrue(read.isFinishing());
        waitFor(() -> shore.reports.find("1001", String.valueOf(id)) == null);
        ReportManagerActivity manager = manager();
        // A newly built manager lists what the server has now, so the deleted id must be gone.
        assertFalse(ids(manager).contains(id));
    }

    /**
     * The checks run in a fixed order (voyage name, then position, then report time), and each
     * submit shows the toast of the first check that fails.
     */
    @Test
    public void requiredItemsStopTheSubmit() throws Exception {
        long before = DBHelper.getDbManager().selector(DbReport.class).count();
        WriteReportActivity form = openNoonForm();
        tap(form.findViewById(R.id.submit));
        assertEquals(app.getString(R.string.write_report_error_voyage_name), ShadowToast.getTextOfLatestToast());

        ((EditText) form.findViewById(R.id.voyage_name)).setText("V2402");
        tap(form.findViewById(R.id.submit));
        assertEquals(app.getString(R.string.write_report_error_location), ShadowToast.getTextOfLatestToast());

        enterPosition(form);
        tap(form.findViewById(R.id.submit));
        assertEquals(app.getString(R.string.write_report_error_text_empty, "Report time"), ShadowToast.getTextOfLatestToast());

        // A refused submit keeps the form open, starts nothing and stores no local row.
        assertFalse(form.isFinishing());
        assertNull(shadowOf(form).getNextStartedActivity());
        assertEquals(before, DBHelper.getDbManager().selector(DbReport.class).count());
    }

    @Test
    public void positionDialogClampsAndRefusesOutOfRangeOrEmptyValues() throws Exception {
        WriteReportActivity form = openNoonForm();
        find(form, LocationView.class, 0).findViewById(R.id.parent).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText degrees = dialog.findViewById(R.id.et_sn_1);
        EditText minutes = dialog.findViewById(R.id.et_sn_2);
        degrees.setText("95");
        minutes.setText("10");
        // The degrees field clamps while typing: 95 becomes 90 at once.
        assertEquals("90", degrees.getText().toString());
        ((EditText) dialog.findViewById(R.id.et_ew_1)).setText("121");
        ((EditText) dialog.findViewById(R.id.et_ew_2)).setText("30");
        tap(dialog.findViewById(R.id.rl_start));
        // At 90 degrees any minutes above zero, here 10, are refused.
        assertEquals(app.getString(R.string.location_sn_max_vaule), ShadowToast.getTextOfLatestToast());
        // Clears the toast record; the next expected message is the same text, so without this an
        // earlier toast would satisfy it.
        ShadowToast.reset();
        minutes.setText(".");
        tap(dialog.findViewById(R.id.rl_start));
        assertEquals(app.getString(R.string.location_sn_max_vaule), ShadowToast.getTextOfLatestToast());

        minutes.setText("");
        tap(dialog.findViewById(R.id.rl_start));
        assertEquals(app.getString(R.string.location_is_empty), ShadowToast.getTextOfLatestToast());
        // On an empty field the dialog stays open and nothing is written into the position item.
        assertTrue(dialog.isShowing());
        assertEquals("", text(find(form, LocationView.class, 0), R.id.content));
    }

    @Test
    public void runningVoyagePlanNamesTheReport() throws Exception {
        DbVoyagePlan plan = new DbVoyagePlan();
        plan.setVoyageId(402);
        plan.setVoyageName("V2402 Singapore-Shanghai");
        // A plan with status 2 is what prefills and locks the voyage name here; finally deletes it
        // even when an assertion fails.
        plan.setStatus(2);
        DBHelper.getDbManager().saveOrUpdate(plan);
        try {
            WriteReportActivity form = openNoonForm();
            EditText voyage = form.findViewById(R.id.voyage_name);
            assertEquals("V2402 Singapore-Shanghai", voyage.getText().toString());
            assertFalse(voyage.isEnabled());
            // The name check passes; the form's own checks come next.
            tap(form.findViewById(R.id.submit));
            assertEquals(app.getString(R.string.write_report_error_location), ShadowToast.getTextOfLatestToast());
        } finally {
            DBHelper.getDbManager().delete(plan);
        }
    }

    @Test
    public void offlineManagerAndReaderUseTheLocalTables() throws Exception {
        // Sent while online, so the local row exists before the network drops.
        long id = sendNoonReport("V2403", "9.5");
        offline();
        Intent intent = new Intent(app, ReportManagerActivity.class).putExtra("type", 1);
        ReportManagerActivity manager = Robolectric.buildActivity(ReportManagerActivity.class, intent).setup().get();
        // The newest report comes first in the local list, so the one just sent is at index 0.
        assertEquals(0, ids(manager).indexOf(id));
        ListView list = manager.findViewById(R.id.list_view);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        ReadReportActivity read = Robolectric.buildActivity(ReadReportActivity.class, shadowOf(manager).getNextStartedActivity()).setup().get();
        assertEquals("31°10′N 121°30′E", text(find(read, LocationView.class, 0), R.id.content));
        assertEquals("9.5", text(find(read, MyEditView.class, 0), R.id.et_context));
        assertEquals("Rain", text(find(read, OptionsView.class, 0), R.id.content));
    }

    @Test
    public void localListLoadsTheNextPageAtItsEnd() throws Exception {
        List<DbReport> older = new ArrayList<>();
        for (int i = 0; i < 35; i++) {
            DbReport report = new DbReport();
            report.setReportId(9000 + i);
            report.setName("Noon Report");
            // Each report is 172,800,000 ms (48 hours) old and one minute older than the one
            // before, so 9034 is the oldest of the 35.
            report.setcTime(new java.util.Date(System.currentTimeMillis() - 172_800_000L - i * 60_000L));
            older.add(report);
        }
        DBHelper.getDbManager().saveOrUpdate(older);
        try {
            long total = DBHelper.getDbManager().selector(DbReport.class).count();
            // Built without the type extra, unlike manager(), so it shows the local list.
            ReportManagerActivity manager = Robolectric.buildActivity(ReportManagerActivity.class).setup().get();
            ListView list = manager.findViewById(R.id.list_view);
            // The first page holds 30 rows.
            waitFor(() -> list.getChildCount() == 30);
            // Reporting that scrolling stopped triggers loading the next page. The list then holds
            // at most 60 rows, and the oldest seeded report, 9034, is expected to end it.
            shadowOf(list).getOnScrollListener().onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
            assertEquals(Math.min(total, 60), list.getAdapter().getCount());
            assertEquals(List.of(9000L + 34), ids(manager).subList((int) Math.min(total, 60) - 1, (int) Math.min(total, 60)));
        } finally {
            DBHelper.getDbManager().delete(older);
        }
    }

    @Test
    public void offlineWorkbenchUsesLocalTablesAndBlocksWriting() {
        // Lets the online home screen finish loading before the network is dropped.
        workbenchRows();
        offline();
        MainActivity offline = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView rows = offline.findViewById(R.id.list_report_list);
        waitFor(() -> rows.getAdapter() != null && rows.getChildCount() == 3);
        // Offline, the voyage count is 0 even though the server has running voyages.
        assertEquals("0", text(offline, R.id.txt_number_voyage));
        rows.getChildAt(0).performClick();
        assertEquals(app.getString(R.string.text_network_unavailable), ShadowToast.getTextOfLatestToast());
        // The refused tap must not start the write form.
        assertNull(shadowOf(offline).getNextStartedActivity());
    }

    // ---- what a user does on these screens

    private void offline() {
        // Replaces the active network with a disconnected Wi-Fi one. It affects only screens built
        // or checked after this call, and it lasts for the rest of the test.
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, false, NetworkInfo.State.DISCONNECTED));
    }

    private RecyclerView workbenchRows() {
        RecyclerView rows = home.findViewById(R.id.list_report_list);
        // Waits for both the adapter and exactly three attached rows, so the callers can use child
        // indexes as row positions.
        waitFor(() -> rows.getAdapter() != null && rows.getChildCount() == 3);
        return rows;
    }

    private WriteReportActivity openNoonForm() {
        // The first row is Write Noon Report.
        workbenchRows().getChildAt(0).performClick();
        Intent write = shadowOf(home).getNextStartedActivity();
        WriteReportActivity form = Robolectric.buildActivity(WriteReportActivity.class, write).setup().get();
        // The items are added after the template has loaded, so the form is usable only once its
        // text area appears.
        waitFor(() -> find(form, TextAreaView.class, 0) != null);
        return form;
    }

    /** Writes a Noon Report from its Workbench row and waits until the stand-in holds it; returns its id. */
    private long sendNoonReport(String voyage, String speed) throws Exception {
        WriteReportActivity form = openNoonForm();
        ((EditText) form.findViewById(R.id.voyage_name)).setText(voyage);
        enterPosition(form);
        ((EditText) find(form, MyEditView.class, 0).findViewById(R.id.et_context)).setText(speed);

        // The time item opens a date dialog and then a time dialog. Both are set to today 08:00,
        // which eightToday() reproduces for the checks.
        tap(find(form, TimeSelectView.class, 0).findViewById(R.id.txt_time));
        Calendar today = Calendar.getInstance();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.updateDate(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH));
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The time dialog appears only after the date is confirmed.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof TimePickerDialog);
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(8, 0);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        tap(find(form, OptionsView.class, 0).findViewById(R.id.content));
        // Picks the option at list index 3, which a reader later shows as Rain.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(3);
        ((EditText) find(form, TextAreaView.class, 0).findViewById(R.id.view_edit_text)).setText("Calm sea");

        tap(form.findViewById(R.id.submit));
        // A successful submit opens the report manager.
        assertEquals(ReportManagerActivity.class.getName(), await(form).getComponent().getClassName());
        // orderBy with true sorts c_time descending, so this is the newest local report, the one
        // just submitted.
        long id = DBHelper.getDbManager().selector(DbReport.class).orderBy("c_time", true).findFirst().getReportId();
        // Sending is asynchronous, so the id is returned only once the server holds it.
        waitFor(() -> shore.reports.find("1001", String.valueOf(id)) != null);
        return id;
    }

    /**
     * Enters 31°10′ N and 121°30′; a closed dialog proves that the values were accepted.
     */
    private static void enterPosition(Activity form) throws Exception {
        find(form, LocationView.class, 0).findViewById(R.id.parent).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.et_sn_1)).setText("31");
        ((EditText) dialog.findViewById(R.id.et_sn_2)).setText("10");
        ((EditText) dialog.findViewById(R.id.et_ew_1)).setText("121");
        ((EditText) dialog.findViewById(R.id.et_ew_2)).setText("30");
        dialog.findViewById(R.id.btn_n).performClick();
        tap(dialog.findViewById(R.id.rl_start));
        assertFalse(dialog.isShowing());
    }

    private ReportManagerActivity manager() {
        Intent intent = new Intent(app, ReportManagerActivity.class).putExtra("type", 1);
        ReportManagerActivity manager = Robolectric.buildActivity(ReportManagerActivity.class, intent).setup().get();
        ListView list = manager.findViewById(R.id.list_view);
        // The list fills from the server asynchronously; an empty list would make the lookups by
        // id meaningless.
        waitFor(() -> list.getAdapter().getCount() > 0);
        return manager;
    }

    private ReadReportActivity readFromManager(long id) {
        ReportManagerActivity manager = manager();
        ListView list = manager.findViewById(R.id.list_view);
        // The server's copy replaced the local one.
        assertEquals(1, Collections.frequency(ids(manager), id));
        int position = ids(manager).indexOf(id);
        View row = list.getAdapter().getView(position, null, list);
        assertEquals("Sent", text(row, R.id.send_status));
        // The row view is built by the adapter, because the wanted position need not be attached
        // on screen.
        list.performItemClick(row, position, position);
        Intent read = shadowOf(manager).getNextStartedActivity();
        ReadReportActivity activity = Robolectric.buildActivity(ReadReportActivity.class, read).setup().get();
        // Waits until the text area has its content, since the report's values arrive after the
        // items are built.
        waitFor(() -> find(activity, TextAreaView.class, 0) != null
                && !text(find(activity, TextAreaView.class, 0), R.id.view_edit_text).isEmpty());
        return activity;
    }

    /**
     * Reads every adapter item, not only the attached rows, so reports beyond the screen are
     * included.
     */
    private static List<Long> ids(ReportManagerActivity manager) {
        ListView list = manager.findViewById(R.id.list_view);
        List<Long> ids = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) ids.add(((DbReport) list.getAdapter().getItem(i)).getReportId());
        return ids;
    }

    /** A downward drag on the pull-to-refresh layout. */
    private static void pull(View layout) {
        // Presses at y=10, drags to 200 and then 600 in steps of 50 ms, and lifts at 600. All four
        // events share the same down time t.
        long t = SystemClock.uptimeMillis();
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 100, 200, 0));
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 100, 600, 0));
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, 100, 600, 0));
    }

    /** A tap after a user's pause: the app drops taps that come within 800 ms of the last one. */
    private static void tap(View view) throws InterruptedException {
        // 850 ms keeps each tap clear of the 800 ms limit, even right after the previous tap.
        Thread.sleep(850);
        view.performClick();
    }

    /**
     * Today at 08:00:00.000 in the default time zone.
     */
    private static long eightToday() {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 8);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    @SuppressWarnings("unchecked")
    private static <T extends View> T find(Activity activity, Class<T> type, int index) {
        ViewGroup form = activity.findViewById(R.id.write_report_view);
        for (int i = 0, n = 0; i < form.getChildCount(); i++) {
            if (type.isInstance(form.getChildAt(i)) && n++ == index) return (T) form.getChildAt(i);
        }
        return null;
    }

    /**
     * Throws if the id is missing or is not a TextView, which fails the calling test.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /**
     * Collects the type label of each attached row, in on-screen order.
     */
    private static List<String> texts(RecyclerView rows) {
        List<String> r = new ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++) r.add(((TextView) rows.getChildAt(i).findViewById(R.id.text_report_type)).getText().toString());
        return r;
    }
}
