/*
 * Covers the product list in MainActivity and the code under it. The list tests sign in through
 * StandIns.web, add products for the account and aim discovery at one controller address. They
 * then check the list rows, the hint and how discovery fills in or registers products. Unit tests
 * check CcpProtocol framing, how CLDevice splits a discovery reply, the two ProductIdentity
 * layouts, and the vendor and serial filter in ProductsViewModel. Helpers set DHCP info, fire the
 * refresh listener, render rows and feed bytes to a parser.
 */
package com.bravizo.effeecc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bravizo.effeecc.app.MyApplication;
import com.bravizo.effeecc.models.ProductIdentity;
import com.bravizo.effeecc.models.ProductWeb;
import com.bravizo.effeecc.models.User;
import com.bravizo.effeecc.ui.ProductsViewModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ProductListTest {

    @Test
    public void listShowsHintWhenEmptyAndProductsAfterPullToRefresh() throws Exception {
        try (StandIns web = StandIns.web()) {
            String[] user = signIn();
            pointDiscoveryAt("127.0.0.19");
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            ListView list = main.findViewById(R.id.listView1);
            // the searching header shows only once the product list has been read
            StandIns.until(() -> list.getHeaderViewsCount() == 1);
            StandIns.until(() -> list.getHeaderViewsCount() == 0);
            // the discovery let go of its port
            new DatagramSocket(new InetSocketAddress("127.0.0.1", 48899)).close();
            // The single item is not a product row; it stays in the count with the hint visible.
            assertEquals(1, list.getCount());
            assertEquals(View.VISIBLE, main.findViewById(R.id.txt_add_product).getVisibility());

            StandIns.addProduct(user, "0000A001", 3, "Garden sauna");
            StandIns.addProduct(user, "0000A002", 1, "Bathroom steam");
            pullToRefresh(main);
            // Two products plus the one extra item make the count 3.
            StandIns.until(() -> list.getCount() == 3 && list.getHeaderViewsCount() == 0);
            assertEquals(List.of("Garden sauna | Sauna", "Bathroom steam | Aquasteam"), rows(list));
            assertEquals(View.GONE, main.findViewById(R.id.txt_add_product).getVisibility());
        }
    }

    @Test
    public void discoveryFillsKnownProductAndRegistersUnknownController() throws Exception {
        try (StandIns web = StandIns.web();
             StandIns known = StandIns.controller("127.0.0.10", "0000A001", 3);
             StandIns unknown = StandIns.controller("127.0.0.11", "0000B002", 22)) {
            String[] user = signIn();
            StandIns.addProduct(user, "0000A001", 3, "Garden sauna");
            // Discovery is first aimed at the known controller only.
            pointDiscoveryAt("127.0.0.10");
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            ListView list = main.findViewById(R.id.listView1);
            StandIns.until(() -> list.getCount() == 2 && list.getHeaderViewsCount() == 0);
            ProductWeb garden = (ProductWeb) list.getItemAtPosition(0);
            // MAC address and version come from the discovery reply, not from the account.
            assertEquals("02007F00000A", garden.getMacAddr());
            assertEquals("010203", garden.getVersion());
            assertEquals(List.of("Garden sauna | Sauna | 127.0.0.10"), rows(list));

            // Aiming discovery at the other controller means the known one is not reached on this
            // refresh.
            pointDiscoveryAt("127.0.0.11");
            pullToRefresh(main);
            StandIns.until(() -> list.getCount() == 3 && list.getHeaderViewsCount() == 0);
            assertTrue(unknown.printed("cmd 114"));
            // The unknown controller is registered with type 22 and a description made from
            // "effe-" and its serial.
            assertTrue(StandIns.call("GET", "Prodotto", null, user).matches(
                    ".*\\{\"SerialeProdotto\":\"0000B002\",\"CodiceTipoProdotto\":22,\"Utc\":-?\\d+,\"Descrizione\":\"effe-0000B002\".*"));
            // Garden sauna's IP is no longer shown because this discovery did not reach it.
            assertEquals(List.of("Garden sauna | Sauna", "effe-0000B002 | AquasteamSmart | 127.0.0.11"), rows(list));
            LocalDate today = LocalDate.now();
            // The time sent to the controller carries the year minus 2000, then month and day.
            StandIns.until(() -> unknown.printed("time " + (today.getYear() - 2000) + " " + today.getMonthValue()
                    + " " + today.getDayOfMonth() + " "));
        }
    }

    @Test
    public void ccpFramingEscapesChecksumsAndDropsOrResyncs() {
        CcpProtocol app = new CcpProtocol();
        byte[] data = bytes(0x01, 0xF7, 0xFB, 0xFE, 0x50);
        // ProtocolMsgSend returns the frame length written into ccpTxBuf, and copyOf trims the
        // buffer to it.
        byte[] frame = Arrays.copyOf(app.ccpTxBuf, app.ProtocolMsgSend(0x7D, 0x00, 57, data, data.length));
        // the checksum (0xF7, the sum modulo 256) is sent as it is
        assertArrayEquals(bytes(0xF7, 0x7D, 0x00, 57, 0x01, 0xFE, 0xF7, 0xFE, 0xFB, 0xFE, 0xFE, 0x50, 0xFB, 0xF7), frame);

        CcpProtocol ecc = new CcpProtocol();
        // A parser with no address set takes the frame and delivers its five data bytes.
        assertEquals(5, feed(ecc, frame));
        assertEquals(0x7D, ecc.lastCcpSrcAddr);
        assertEquals(57, ecc.lastCcpAttrIn);
        assertArrayEquals(data, ecc.lastCcpDataIn);

        byte[] badSum = frame.clone();
        badSum[badSum.length - 1]++;
        // A changed checksum byte drops the frame, so nothing is delivered.
        assertEquals(0, feed(ecc, badSum));
        app.setAddress((byte) 0x7D);
        // With its address set to 0x7D, app drops this frame, yet it takes the one sent to 0x80
        // below and delivers its single data byte.
        assertEquals(0, feed(app, frame));
        byte[] broadcast = Arrays.copyOf(ecc.ccpTxBuf, ecc.ProtocolMsgSend(0x00, 0x80, 40, data, 1));
        assertEquals(1, feed(app, broadcast));

        // The first five bytes of a frame followed by the whole frame; the parser resyncs on the
        // second start and delivers the complete frame.
        byte[] cut = new byte[5 + frame.length];
        System.arraycopy(frame, 0, cut, 0, 5);
        System.arraycopy(frame, 0, cut, 5, frame.length);
        assertEquals(5, feed(ecc, cut));
        assertArrayEquals(data, ecc.lastCcpDataIn);

        // within the data limit, but too long once its control bytes are escaped
        byte[] controls = new byte[300];
        Arrays.fill(controls, (byte) 0xF7);
        // Each 0xF7 needs an escape byte, so 300 data bytes become 600 and the call returns -1.
        assertEquals(-1, app.ProtocolMsgSend(0x7D, 0x00, 57, controls, controls.length));
    }

    @Test
    public void cldeviceSplitsVendorAndCodAndIgnoresShortPayload() {
        // Comma-separated ip, mac and payload. In the payload, serial and version are followed by
        // 0x8BFF, whose top 6 bits give vendor 0x22 and low 10 bits give cod 0x3FF.
        CLDevice dev = new CLDevice("127.0.0.10,02007F00000A,0000A0010102038BFF01");
        assertEquals("127.0.0.10", dev.getIp());
        assertEquals("02007F00000A", dev.getMac());
        assertEquals("0000A001", dev.getSerial());
        assertEquals("010203", dev.getVersion());
        assertEquals(0x22, dev.getVendor());
        assertEquals(0x3FF, dev.getCod());

        // Two hex digits shorter than the full payload: the IP is still parsed, but serial and
        // vendor stay empty and zero.
        CLDevice shortPayload = new CLDevice("127.0.0.10,02007F00000A,0000A0010102030401");
        assertEquals("127.0.0.10", shortPayload.getIp());
        assertEquals("", shortPayload.getSerial());
        assertEquals(0, shortPayload.getVendor());
        // With only two fields even the IP is left empty.
        assertEquals("", new CLDevice("127.0.0.10,02007F00000A").getIp());
    }

    @Test
    public void productIdentityReadsOldAndNewLayouts() {
        // The build number is read big-endian from 0x81 0x02, and the serial is four bytes printed
        // as hex.
        ProductIdentity old = new ProductIdentity(bytes(1, 2, 0x81, 0x02, 0xAB, 0xCD, 0xEF, 0x01, 17, 5));
        assertEquals(1, old.verMaj);
        assertEquals(2, old.verMin);
        assertEquals(0x8102, old.verBuild);
        assertEquals("ABCDEF01", old.serial);
        assertEquals(17, old.type);
        assertEquals(5, old.sysFlags);
        // Nine bytes have no flag byte, so sysFlags stays 0.
        assertEquals(0, new ProductIdentity(bytes(1, 2, 0, 3, 0, 0, 0xA0, 0x01, 22)).sysFlags);

        // type: highest bit of the little-endian 32-bit mask at byte 8 (bits 3 and 16 set)
        ProductIdentity mask = new ProductIdentity(bytes(3, 0, 0, 7, 0, 0, 0xA0, 0x01, 0x08, 0x00, 0x01, 0x00, 0x24));
        // The serial comes from bytes 4 to 7 just as in the old layout.
        assertEquals("0000A001", mask.serial);
        assertEquals(16, mask.type);
        assertEquals(0x24, mask.sysFlags);
    }

    @Test
    public void discoveryDropsOtherVendorsAndModuleSerials() throws Exception {
        ProductsViewModel vm = new ProductsViewModel();
        // The product list is private, so reflection fills it directly with the products to be
        // matched.
        Field field = ProductsViewModel.class.getDeclaredField("mProdList");
        field.setAccessible(true);
        @SuppressWarnings("unchecked")
        ArrayList<ProductWeb> products = (ArrayList<ProductWeb>) field.get(vm);
        ArrayList<CLDevice> found = new ArrayList<>();
        // 0403 gives vendor 1 and 0803 gives vendor 2. The last two serials share vendor 1 with
        // the first, yet their products get no IP.
        String[][] devices = {{"0000A001", "0403"}, {"0000C003", "0803"}, {"SIWIFI01", "0403"}, {"Ch2GAT01", "0403"}};
        for (int i = 0; i < devices.length; i++) {
            products.add(new ProductWeb(devices[i][0], 3, 1, i, devices[i][0], new int[0]));
            found.add(new CLDevice("127.0.0.1" + i + ",02007F00001" + i + "," + devices[i][0] + "010203" + devices[i][1] + "01"));
        }
        vm.onUDPReceiverTaskFinishGettingData(found);
        List<String> ips = new ArrayList<>();
        for (ProductWeb p : products) ips.add(p.getIpAddr());
        // Only the first product is filled in; the others keep an empty IP.
        assertEquals(List.of("127.0.0.10", "", "", ""), ips);
    }

    private static String[] signIn() throws Exception {
        String[] user = StandIns.signUp("owner@example.com", "Secret123");
        MyApplication.getInstance().getPrefManager().storeUser(new User(user[0], user[1], "owner@example.com"));
        return user;
    }

    /** The Wi-Fi's DHCP info with netmask 255.255.255.255 makes the discovery "broadcast" go to this address. */
    private static void pointDiscoveryAt(String address) throws Exception {
        byte[] q = InetAddress.getByName(address).getAddress();
        DhcpInfo dhcp = new DhcpInfo();
        // Same little-endian packing of the address as DhcpInfo holds it.
        dhcp.ipAddress = (q[0] & 0xFF) | (q[1] & 0xFF) << 8 | (q[2] & 0xFF) << 16 | (q[3] & 0xFF) << 24;
        dhcp.netmask = 0xFFFFFFFF;
        Context app = MyApplication.getInstance().getAppContext();
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(dhcp);
    }

    /** Calls the listener that the fragment gave the list's SwipeRefreshLayout, as a pull does. */
    private static void pullToRefresh(MainActivity main) throws Exception {
        SwipeRefreshLayout swipe = main.findViewById(R.id.swipe_refresh_layout);
        // Reads the library's private mListener field, so this depends on that field name.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
    }

    /** Each product row as the list draws it: description | model [| IP when shown]. */
    private static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            TextView description = row.findViewById(R.id.row_description);
            // Items without a description view, such as the extra non-product item, are left out.
            if (description == null) continue;
            String text = description.getText() + " | " + ((TextView) row.findViewById(R.id.row_model)).getText();
            TextView ip = row.findViewById(R.id.row_ip);
            // The IP is appended only when the row shows it.
            rows.add(ip.getVisibility() == View.VISIBLE ? text + " | " + ip.getText() : text);
        }
        return rows;
    }

    /**
     * Totals what ProtocolParser returns per byte, which the asserts read as the data length of
     * every frame delivered.
     */
    private static int feed(CcpProtocol parser, byte[] stream) {
        int delivered = 0;
        for (byte b : stream) delivered += parser.ProtocolParser(b);
        return delivered;
    }

    /**
     * Narrows ints to bytes so values like 0xF7 can be written unsigned.
     */
    private static byte[] bytes(int... values) {
        byte[] b = new byte[values.length];
        for (int i = 0; i < values.length; i++) b[i] = (byte) values[i];
        return b;
    }
}
