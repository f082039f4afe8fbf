/*
 * Drives the herb-ordering flow end to end under Robolectric. Each test logs in with its own phone
 * number and seeds a delivery address through Server.call, then opens MedicineBuyingActivity the
 * way a user would, from a diagnosis page. It then checks on-screen totals, toasts, and the
 * parameters of the pay request read back with Server.last. payWith runs the payment: it picks the
 * channel from a popup, builds a real WXPayEntryActivity from the captured request, and feeds that
 * activity's result back into the buying screen. WXPayEntryActivity.paid is static state that
 * tests set to choose the payment outcome, and unpaid clears it after every test.
 */
package com.evrovan.zhongyibang.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.evrovan.zhongyibang.Server;
import com.evrovan.zhongyibang.config.BaseConfigration;
import com.evrovan.zhongyibang.models.RecieverAddressModel;
import com.evrovan.zhongyibang.widgets.MedicineFlowLayout;
import com.evrovan.zhongyibang.widgets.SwipeListView;
import com.google.gson.JsonObject;
import com.zenmerix.patient.R;
import com.zenmerix.patient.wxapi.WXPayEntryActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HerbOrderTest {

    /**
     * Runs after every test so that a test which set paid to true cannot make a later test's
     * payment succeed.
     */
    @After
    public void unpaid() {
        WXPayEntryActivity.paid = false;
    }

    /**
     * Throws ClassCastException if the id belongs to a view that is not a TextView.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Saves an address for the logged-in user by calling the update op directly, with an empty
     * addr_id, is_del=0 and area fixed at 110100. Only the city varies, URI-encoded, and tests
     * pick it to place the user inside or outside Beijing.
     */
    private static void addAddress(String city) {
        Server.call("op=xlyg_update_user_addr&uid=" + BaseConfigration.UID + "&user_name=%E5%BC%A0%E4%B8%89"
                + "&user_phone=13000000000&address=%E4%B8%80%E5%8F%B7&area=110100&is_del=0&addr_id=&city="
                + android.net.Uri.encode(city));
    }

    /** Opens the buying screen from a diagnosis page's buy-medicine button, loaded. */
    private static MedicineBuyingActivity buy(String diagnosis) {
        // setup() takes the page through create, start and resume, so the buy button exists and
        // has its listener before it is clicked.
        BaseWebViewActivity page = Robolectric.buildActivity(BaseWebViewActivity.class, new Intent().putExtra("open_url",
                BaseConfigration.HTML_HOST + "/zhongyibang/diagnosis/detail?type=0&id=" + diagnosis)).setup().get();
        // The click only records the intent, so the buying screen is then built from that recorded
        // intent and receives exactly the extras the page sent.
        page.findViewById(R.id.buy_medicine).performClick();
        MedicineBuyingActivity buying = Robolectric.buildActivity(MedicineBuyingActivity.class,
                shadowOf(page).getNextStartedActivity()).setup().get();
        // Waits until the medicine chips are added and one of the two address panels is visible.
        // Either panel counts, so callers can assert on the add-address state or the
        // filled-address state.
        Server.waitFor(() -> ((MedicineFlowLayout) buying.findViewById(R.id.flow_mba_medicines)).getChildCount() > 0
                && (buying.findViewById(R.id.linear_address_add).getVisibility() == View.VISIBLE
                || buying.findViewById(R.id.relative_address_edit).getVisibility() == View.VISIBLE));
        // Runs queued main-looper tasks, so view updates posted during loading are applied before
        // the caller reads the screen.
        shadowOf(Looper.getMainLooper()).idle();
        return buying;
    }

    private static Intent payWith(MedicineBuyingActivity buying) {
        buying.findViewById(R.id.button_mba_buy_atonce).performClick();
        // The payment-channel chooser is a PopupWindow, found as the latest one shown in the
        // application.
        PopupWindow channels = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        channels.getContentView().findViewById(R.id.txt_wypay).performClick();
        // The channel tap must start the pay entry screen for result; the intent is looked up by
        // its class-name suffix, and the same intent is returned so callers can match the result.
        Intent request = Server.startedForResult(buying, ".wxapi.WXPayEntryActivity");
        Activity provider = Robolectric.buildActivity(WXPayEntryActivity.class, request).setup().get();
        // The provider finishes on its own; its result code and data are then delivered to the
        // buying screen as the system would deliver them.
        Server.waitFor(provider::isFinishing);
        shadowOf(buying).receiveResult(request, shadowOf(provider).getResultCode(), shadowOf(provider).getResultIntent());
        return request;
    }

    @Test
    public void herbsAreBoughtAndThePaidOrderOpens() {
        // Each test logs in with its own number, so addresses and orders created here are looked
        // up for this user only.
        Server.login("13300000001");
        addAddress("北京市 北京市 东城区");
        MedicineBuyingActivity buying = buy("dg1");
        // Diagnosis dg1 loads six medicine chips, three doses by default, a payable total of 76.5,
        // and the first pharmacy option selected.
        assertEquals(6, ((MedicineFlowLayout) buying.findViewById(R.id.flow_mba_medicines)).getChildCount());
        assertEquals("张三", text(buying, R.id.text_mba_reciever_name));
        assertEquals("3剂", text(buying, R.id.button_buy_totoal_num));
        assertEquals("¥ 76.5", text(buying, R.id.text_mba_pay_true));
        assertTrue(buying.findViewById(R.id.text_mba_medicine_room_selected).isSelected());
        assertFalse(buying.findViewById(R.id.text_mba_medicine_room_no_selected).isSelected());

        // With paid still false, the failure toast appears and no order details screen starts. The
        // pay request is still sent, and its money is the screen total without the "¥ " prefix.
        payWith(buying);
        assertEquals("调用支付失败", ShadowToast.getTextOfLatestToast());
        assertNull(Server.started(buying, "OrderDtailsActivity"));
        assertEquals("76.5", Server.last("xlyg_herb_pay_order").get("money").getAsString());

        // On the second attempt, with paid set to true, OrderDtailsActivity starts, and its
        // order_id extra is used to load and check that order.
        WXPayEntryActivity.paid = true;
        payWith(buying);
        Intent details = Server.started(buying, "OrderDtailsActivity");
        assertEquals(OrderDtailsActivity.class.getName(), details.getComponent().getClassName());
        String orderId = details.getStringExtra("order_id");
        OrderDtailsActivity order = Robolectric.buildActivity(OrderDtailsActivity.class, details).setup().get();
        // Details load asynchronously; waiting until the order id is shown means the other fields
        // have been filled too.
        Server.waitFor(() -> text(order, R.id.tcm_id_order).equals(orderId));
        assertEquals("收货人: 张三", text(order, R.id.tcm_recieve_name));
        assertTrue(text(order, R.id.time_pay_order).length() > 0);
        JsonObject sent = Server.last("xlyg_herb_pay_order");
        // The shipping fee shown must equal the express_charge sent at payment, and the pharmacy
        // sent must match the pharmacy_id the server stored for the order.
        assertEquals(sent.get("express_charge").getAsString(), text(order, R.id.tcm_transition_fee));
        assertEquals(sent.get("pharmacy").getAsString(), Server.call("op=xlyg_order_detail&uid=" + BaseConfigration.UID
                + "&order_id=" + orderId).getAsJsonObject("content").get("pharmacy_id").getAsString());
    }

    @Test
    public void dosesHaveAMinimumAndDecoctionNeedsBeijingAndFiveDoses() throws Exception {
        Server.login("13300000002");
        addAddress("北京市 北京市 朝阳区");
        // Taps on a screen whose prescription did not load.
        MedicineBuyingActivity early = Robolectric.buildActivity(MedicineBuyingActivity.class,
                new Intent().putExtra("order_id", "dg404")).setup().get();
        // The order_id extra "dg404" comes back as the diagnosis_id of the purchase request, so
        // the wait ends once the screen has asked for it. The sleep and idle then let the empty
        // response be handled before the taps, which only have to throw nothing.
        Server.waitFor(() -> Server.last("xlyg_purchase_main").get("diagnosis_id").getAsString().equals("dg404"));
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        early.findViewById(R.id.text_mba_medicine_type_selected).performClick();
        early.findViewById(R.id.button_buy_add).performClick();
        MedicineBuyingActivity buying = buy("dg1");
        // Deleting at the default of 3 doses leaves 3, so three is the minimum.
        buying.findViewById(R.id.button_buy_delete).performClick();
        assertEquals("3剂", text(buying, R.id.button_buy_totoal_num));
        // Decoction is refused with a toast while fewer than five doses are chosen; two adds bring
        // the count to 5, and the same tap is then accepted.
        buying.findViewById(R.id.text_mba_medicine_type_no_selected).performClick();
        assertEquals("5剂以上代煎", ShadowToast.getTextOfLatestToast());
        buying.findViewById(R.id.button_buy_add).performClick();
        buying.findViewById(R.id.button_buy_add).performClick();
        assertEquals("5剂", text(buying, R.id.button_buy_totoal_num));
        buying.findViewById(R.id.text_mba_medicine_type_no_selected).performClick();
        // The figures fit five doses at the three-dose rate (76.5 / 3 = 25.5, and 5 × 25.5 =
        // 127.5) plus 40 for processing, giving 167.5.
        Server.waitFor(() -> "¥ 167.5".equals(text(buying, R.id.text_mba_pay_true)));
        assertEquals("¥ 40", text(buying, R.id.text_mba_maunal_price));
        assertTrue(buying.findViewById(R.id.text_mba_medicine_type_no_selected).isSelected());
        // Switching back to the non-decoction option before paying makes the request carry a
        // processing_cost of 0.
        buying.findViewById(R.id.text_mba_medicine_type_selected).performClick();
        payWith(buying);
        assertEquals("0", Server.last("xlyg_herb_pay_order").get("processing_cost").getAsString());

        // A second user with a Shanghai address is refused decoction with a location toast, and
        // the non-decoction option stays selected.
        Server.login("13300000003");
        addAddress("上海市 上海市 黄浦区");
        MedicineBuyingActivity shanghai = buy("dg2");
        shanghai.findViewById(R.id.text_mba_medicine_type_no_selected).performClick();
        assertEquals("汤药目前只限北京", ShadowToast.getTextOfLatestToast());
        assertTrue(shanghai.findViewById(R.id.text_mba_medicine_type_selected).isSelected());
    }

    /**
     * Sends one synthetic event with downTime 0 and metaState 0 straight to dispatchTouchEvent; x
     * and y are in the view's own coordinates.
     */
    private static void touch(View view, int action, float x, float y) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0));
    }

    @Test
    public void addressesAreAddedChosenEditedAndDeleted() throws Exception {
        // A new user has no address, so the buying screen shows the add-address panel instead of a
        // receiver.
        Server.login("13300000004");
        MedicineBuyingActivity buying = buy("dg1");
        assertEquals(View.VISIBLE, buying.findViewById(R.id.linear_address_add).getVisibility());
        buying.findViewById(R.id.linear_address_add).performClick();
        Intent choose = Server.startedForResult(buying, "ReacieverAddressActivity");
        // The controller is kept so this address book can be paused, stopped and destroyed later
        // while its list is still inspected.
        ActivityController<ReacieverAddressActivity> bookScreen = Robolectric.buildActivity(ReacieverAddressActivity.class, choose).setup();
        ReacieverAddressActivity book = bookScreen.get();
        book.findViewById(R.id.layout_add_address).performClick();
        AddAddressActivity add = Robolectric.buildActivity(AddAddressActivity.class, shadowOf(book).getNextStartedActivity())
                .setup().get();
        // Save is refused first for the missing name, and again for the missing area once name,
        // phone and street are filled.
        add.findViewById(R.id.txt_complete).performClick();
        assertEquals("请输入收货人名称", ShadowToast.getTextOfLatestToast());
        ((EditText) add.findViewById(R.id.edit_name)).setText("李四");
        ((EditText) add.findViewById(R.id.edit_phone)).setText("13111111111");
        ((EditText) add.findViewById(R.id.edit_address)).setText("和平路1号");
        add.findViewById(R.id.txt_complete).performClick();
        assertEquals("请输入收货人地区", ShadowToast.getTextOfLatestToast());
        // Opening the region picker and submitting it unchanged fills the three-level region text;
        // the server stores the area code 340100.
        add.findViewById(R.id.txt_diqu).performClick();
        add.findViewById(R.id.btnSubmit).performClick();
        assertEquals("安徽省 合肥市 瑶海区", text(add, R.id.txt_diqu));
        add.findViewById(R.id.txt_complete).performClick();
        // Saving finishes the add screen. The buying screen and the still-open book both pick up
        // the new address.
        Server.waitFor(add::isFinishing);
        // The buying screen shows its first address, and the book lists it.
        assertEquals("李四", text(buying, R.id.text_mba_reciever_name));
        ListView list = (ListView) book.findViewById(R.id.tcm_swipe_listview);
        Server.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        assertEquals("340100", Server.call("op=xlyg_get_user_addr_list&uid=" + BaseConfigration.UID)
                .getAsJsonArray("content").get(0).getAsJsonObject().get("area").getAsString());

        // Tapping the row returns result code 200, with the chosen entry stored as a Serializable
        // under "index".
        list.performItemClick(null, 0, 0);
        assertEquals(200, shadowOf(book).getResultCode());
        RecieverAddressModel.ContentEntity chosen = (RecieverAddressModel.ContentEntity) shadowOf(book).getResultIntent()
                .getSerializableExtra("index");
        assertEquals("李四", chosen.getUser_name());
        // The first book is destroyed, but its list is kept to check later that it no longer
        // refreshes.
        bookScreen.pause().stop().destroy();

        // A fresh book is built from the same intent. Its rows are read as SwipeListView children
        // because the edit and delete controls live inside each row view.
        ReacieverAddressActivity again = Robolectric.buildActivity(ReacieverAddressActivity.class, choose).setup().get();
        SwipeListView rows = (SwipeListView) again.findViewById(R.id.tcm_swipe_listview);
        Server.waitFor(() -> rows.getChildCount() == 1);
        // Edit opens the add screen prefilled. Saving a new phone updates the row, the buying
        // screen, and the server record under the same addr_id.
        rows.getChildAt(0).findViewById(R.id.address_edit).performClick();
        AddAddressActivity edit = Robolectric.buildActivity(AddAddressActivity.class, shadowOf(again).getNextStartedActivity())
                .setup().get();
        assertEquals("李四", text(edit, R.id.edit_name));
        ((EditText) edit.findViewById(R.id.edit_phone)).setText("13122222222");
        edit.findViewById(R.id.txt_complete).performClick();
        Server.waitFor(() -> rows.getChildCount() == 1
                && "13122222222".equals(((TextView) rows.getChildAt(0).findViewById(R.id.address_phone)).getText().toString()));
        assertEquals("13122222222", text(buying, R.id.text_mba_reciever_telephone));
        // The closed book no longer reloads on updates.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("13111111111", ((RecieverAddressModel.ContentEntity) list.getAdapter().getItem(0)).getUser_phone());
        JsonObject stored = Server.call("op=xlyg_get_user_addr_list&uid=" + BaseConfigration.UID).getAsJsonArray("content")
                .get(0).getAsJsonObject();
        assertEquals(chosen.getAddr_id(), stored.get("addr_id").getAsString());
        assertEquals("13122222222", stored.get("user_phone").getAsString());

        // The address is chosen, then a swipe to the left opens the row; a tap on the revealed area deletes it.
        View row = rows.getChildAt(0);
        row.findViewById(R.id.address_select).performClick();
        // Gestures hit the row's vertical centre. The drag goes from 75% to 25% of the width in
        // four steps of 12.5%; on a 400 px list that is x = 300 to 100, a 200 px swipe to the
        // left.
        float y = row.getTop() + row.getHeight() / 2f;
        int width = rows.getWidth();
        touch(rows, MotionEvent.ACTION_DOWN, width * 0.75f, y);
        for (int i = 1; i <= 4; i++) {
            touch(rows, MotionEvent.ACTION_MOVE, width * (0.75f - i * 0.125f), y);
        }
        touch(rows, MotionEvent.ACTION_UP, width * 0.25f, y);
        // After release the row is scrolled left by exactly the width of the hidden right-hand
        // view, meaning it is fully open.
        assertEquals(rows.getRightViewWidth(), row.getScrollX());
        // A tap 10 px from the right edge lands on the revealed area. The delete sends is_del=1
        // and empties the server's address list.
        touch(rows, MotionEvent.ACTION_DOWN, width - 10, y);
        touch(rows, MotionEvent.ACTION_UP, width - 10, y);
        Server.waitFor(() -> rows.getAdapter().getCount() == 0);
        assertEquals("1", Server.last("xlyg_update_user_addr").get("is_del").getAsString());
        assertEquals(0, Server.call("op=xlyg_get_user_addr_list&uid=" + BaseConfigration.UID)
                .getAsJsonArray("content").size());
        // Leaving through back sets no result intent.
        again.findViewById(R.id.layout_back).performClick();
        assertNull(shadowOf(again).getResultIntent());
    }

    @Test
    public void myOrdersListAndOpenTheirDetails() {
        // After one paid order, RecordFeeActivity lists exactly that order, and tapping it opens
        // OrderDtailsActivity. MedicinePurchaseActivity lists one member.
        Server.login("13300000005");
        addAddress("北京市 北京市 海淀区");
        MedicineBuyingActivity buying = buy("dg2");
        WXPayEntryActivity.paid = true;
        payWith(buying);
        RecordFeeActivity orders = Robolectric.buildActivity(RecordFeeActivity.class).setup().get();
        ListView list = (ListView) orders.findViewById(R.id.list_order_medicine);
        Server.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        list.performItemClick(null, 0, 0);
        Intent details = shadowOf(orders).getNextStartedActivity();
        assertEquals(OrderDtailsActivity.class.getName(), details.getComponent().getClassName());

        MedicinePurchaseActivity purchases = Robolectric.buildActivity(MedicinePurchaseActivity.class).setup().get();
        ListView members = (ListView) purchases.findViewById(R.id.medicine_members);
        Server.waitFor(() -> members.getAdapter().getCount() == 1);
    }
}
