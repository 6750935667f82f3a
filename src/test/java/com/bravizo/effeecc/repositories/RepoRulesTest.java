/*
 * Tests the rules by which the web and local product repositories turn button actions into
 * controller data and controller answers into a ProductStatus. For WebProductsRepo, actions become
 * 16-character binary words in updatesDict (S1 for the hammam, S2 for the sauna) whose bits depend
 * on the product code. Its answers are lists of K/V pairs, and their UA_UTC time decides online
 * and updated. For LocalProductsRepo, a 25-byte state message is decoded and each action maps to a
 * fixed pair of bytes. Helpers build repos for a product code, read the private status by
 * reflection and assemble answers and UTC times.
 */
package com.bravizo.effeecc.repositories;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.bravizo.effeecc.models.ProductStatus;
import com.bravizo.effeecc.models.ProductWeb;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class RepoRulesTest {

    /**
     * Discards every callback, so the tests judge commands only by what they leave in updatesDict.
     */
    private static final ResultHandler<Boolean> IGNORE = new ResultHandler<Boolean>() {
        @Override
        public void onSuccess(Boolean success) {}
        @Override
        public void onFailure(Exception e) {}
    };

    @Test
    public void onOffWordsKeepTheStateBitOrder() {
        WebProductsRepo repo = webRepo(ProductWeb.LOGICA_TWIN);
        // Each row is an action and the bit it owns. No hammam action here owns bit 2, and no
        // sauna action owns bit 3.
        String[] hammam = {"panelOnOff 0", "steamOnOff 1", "warmOnOff 3", "lightOnOff 4", "cromoOnOff 5", "moodOnOff 6"};
        String[] sauna = {"saunaOnOff 0", "saunaLightOnOff 1", "saunaCromoOnOff 2", "saunaMoodOnOff 4", "saunaIrOnOff 5"};
        for (String[] group : new String[][]{hammam, sauna}) {
            for (String row : group) {
                ButtonAction act = ButtonAction.valueOf(row.split(" ")[0]);
                // Builds the expected word. For "warmOnOff 3", 1 << 3 is 8, binary "1000",
                // right-aligned in 16 columns by %16s and zero-filled to "0000000000001000".
                String word = String.format("%16s", Integer.toBinaryString(1 << Integer.parseInt(row.split(" ")[1]))).replace(' ', '0');
                // Switching on alone and then off again leaves an all-zero word for the next row,
                // so each check expects exactly one bit.
                repo.setOnOff(act, true, IGNORE);
                // group == hammam compares references to choose the hammam word S1 or the sauna
                // word S2.
                assertEquals(row, word, repo.updatesDict.get(group == hammam ? "S1" : "S2"));
                repo.setOnOff(act, false, IGNORE);
            }
        }
    }

    @Test
    public void saunaWordsFollowTheCode3And17Rules() {
        // Row i of expected holds, for codes[i], three S2 values: after cromo then light on, after
        // cromo on again, and as written by the cromo scene change.
        int[] codes = {ProductWeb.LOGICA_SAUNA, ProductWeb.SAUNA, ProductWeb.SAUNA_HORIZ};
        String[][] expected = {
                {"0000000000000010", "0000000000000100", null},
                {"0000000000000110", "0000000000000100", "0000000000000111"},
                {"0000000000000110", "0000000000000110", "0000000000010101"}};
        for (int i = 0; i < codes.length; i++) {
            WebProductsRepo repo = webRepo(codes[i]);
            repo.setOnOff(ButtonAction.saunaCromoOnOff, true, IGNORE);
            repo.setOnOff(ButtonAction.saunaLightOnOff, true, IGNORE);
            // LOGICA_SAUNA keeps only the light (…0010), while SAUNA and SAUNA_HORIZ keep both
            // light and cromo (…0110).
            assertEquals(expected[i][0], repo.updatesDict.get("S2"));
            repo.setOnOff(ButtonAction.saunaCromoOnOff, true, IGNORE);
            // Cromo on again leaves only cromo for LOGICA_SAUNA and SAUNA (…0100), while
            // SAUNA_HORIZ still keeps both.
            assertEquals(expected[i][1], repo.updatesDict.get("S2"));

            repo.setOnOff(ButtonAction.saunaOnOff, true, IGNORE);
            repo.setOnOff(ButtonAction.saunaMoodOnOff, true, IGNORE);
            repo.setOnOff(ButtonAction.saunaLightOnOff, true, IGNORE);
            // Cleared so the checks see only what setScene writes; null means setScene left S2
            // unwritten.
            repo.updatesDict.clear();
            repo.setScene(ButtonAction.saunaCromoChange, 2, IGNORE);
            // After sauna, mood and light on, LOGICA_SAUNA writes no S2. SAUNA writes 0111 (sauna,
            // light, cromo) and SAUNA_HORIZ writes 10101 (sauna, cromo, mood).
            assertEquals(expected[i][2], repo.updatesDict.get("S2"));
            // The scene number 2 goes to S8 as text for every code.
            assertEquals("2", repo.updatesDict.get("S8"));
        }
    }

    @Test
    public void readStateMeasuresAndOnline() throws Exception {
        WebProductsRepo repo = webRepo(ProductWeb.LOGICA_TWIN);
        // Words are read with bit 0 at the right end, as the first test writes them. S1 "1011"
        // sets bits 0, 1 and 3 (panel, steam, warm), S2 "1000001" sets bits 0 and 6, and words
        // shorter than 16 characters are accepted.
        repo.requestCompletedWithData(answer("S1", "1011", "S2", "1000001", "S4", "92",
                "M0", "_Err_", "M1", "75", "UA_UTC", utc(170)));
        ProductStatus st = status(repo);
        assertTrue(st.hammamPanelOn && st.hammamGV2Status && st.hammamFanStatus && st.saunaStatus && st.saunaPanelOn);
        assertFalse(st.hammamGV2Pause || st.hammamLightStatus || st.saunaLightStatus);
        // S4 gives the vapour setpoint 92, the M0 value _Err_ becomes -1, and M1 gives the sauna
        // temperature 75.
        assertEquals("92 -1 75", st.hammamVapoSetpoint + " " + st.hammamCurrentTemp + " " + st.saunaCurrentTemp);
        // A UA_UTC 170 s old counts as online. A stamp 190 s old, an empty one or an unparseable
        // one does not, so the limit lies between those two ages.
        assertTrue(st.isOnline);
        for (String old : new String[]{utc(190), "", "yesterday"}) {
            repo.requestCompletedWithData(answer("UA_UTC", old));
            assertFalse(old, status(repo).isOnline);
        }

        // After a command, an answer stamped 5 s in the past leaves isUpdated false and one
        // stamped 5 s ahead sets it, so a stamp from before the command does not count.
        repo.setOnOff(ButtonAction.steamOnOff, false, IGNORE);
        repo.requestCompletedWithData(answer("UA_UTC", utc(5)));
        assertFalse(status(repo).isUpdated);
        repo.requestCompletedWithData(answer("UA_UTC", utc(-5)));
        assertTrue(status(repo).isOnline && status(repo).isUpdated);
    }

    @Test
    public void localStateDecodingAndShortPayload() {
        byte[] data = new byte[25];
        // Byte 0 holds bits 0x02 and 0x08, and byte 5 holds bits 0x01, 0x04 and 0x08. Bytes 1, 7
        // and 14 to 17 are temperatures, setpoints and the hammam cromo loop, compared in the
        // order of the assertion string below.
        data[0] = 0x02 | 0x08;
        data[1] = 40;
        data[5] = 0x01 | 0x04 | 0x08;
        data[7] = 70;
        data[14] = 88;
        data[15] = 58;
        data[16] = 80;
        data[17] = 2;
        LocalProductsRepo repo = localRepo(ProductWeb.SAUNA_HORIZ);
        // Attribute 40 | 0x80, that is 168, is decoded as a state message just like the plain 40
        // used below.
        repo.onIncomingMessage(null, 0, 40 | 0x80, data);
        ProductStatus st = repo.getUpdate().getValue();
        assertTrue(st.hammamGV2Status && st.hammamLightStatus && st.saunaStatus && st.saunaBiosauna && st.saunaLightStatus);
        assertFalse(st.hammamFanStatus || st.saunaCromoStatus);
        assertEquals("40 88 58 2 70 80", st.hammamCurrentTemp + " " + st.hammamVapoSetpoint + " " + st.hammamFanSetpoint
                + " " + st.hammamCromoLoop + " " + st.saunaCurrentTemp + " " + st.saunaSetpoint);

        // The same bytes under LOGICA_SAUNA read cromo on and light off, the opposite of
        // SAUNA_HORIZ, so the reading of byte 5 depends on the product code.
        LocalProductsRepo other = localRepo(ProductWeb.LOGICA_SAUNA);
        other.onIncomingMessage(null, 0, 40, data);
        assertTrue(other.getUpdate().getValue().saunaCromoStatus);
        assertFalse(other.getUpdate().getValue().saunaLightStatus);

        // 24 bytes, one short of the layout: the status stays the very same object, yet the
        // incoming attribute 40 is still recorded.
        repo.onIncomingMessage(null, 0, 40, new byte[24]);
        assertSame(st, repo.getUpdate().getValue());
        assertEquals(40, repo.lastCcpAttrIn);
    }

    @Test
    public void onOffTargetsFollowTheTable() {
        // Each row gives an action, the byte getTargetFunc returns for true, and the byte it
        // returns for false. For true, sauna actions give fd and the rest give fe, and some rows
        // share a pair, such as biosaunaOnOff with saunaOnOff.
        String table = "saunaOnOff fd fe, biosaunaOnOff fd fe, saunaMoodOnOff fd eb, saunaCromoOnOff fd fb, "
                + "saunaIrOnOff fd ea, saunaPanelOnOff fd f6, saunaLightOnOff fd fc, panelOnOff fe f6, "
                + "steamOnOff fe ff, warmOnOff fe fd, lightOnOff fe fc, cromoOnOff fe fb, moodOnOff fe eb, timersChange fe f6";
        // No product is set, so the mapping is checked without one.
        LocalProductsRepo repo = new LocalProductsRepo();
        for (String row : table.split(", ")) {
            String[] f = row.split(" ");
            // & 0xFF compares only the low byte as 0 to 255, so a signed -2 matches fe.
            assertEquals(row, Integer.parseInt(f[1], 16), repo.getTargetFunc(ButtonAction.valueOf(f[0]), true) & 0xFF);
            assertEquals(row, Integer.parseInt(f[2], 16), repo.getTargetFunc(ButtonAction.valueOf(f[0]), false) & 0xFF);
        }
    }

    private static WebProductsRepo webRepo(int code) {
        WebProductsRepo repo = new WebProductsRepo();
        // startSession ties the repo to a product with serial 0D0E0F10 and the given code.
        repo.startSession(new ProductWeb("0D0E0F10", code, 1, 1, "Test", null));
        return repo;
    }

    private static LocalProductsRepo localRepo(int code) {
        LocalProductsRepo repo = new LocalProductsRepo();
        // Sets the product field directly, because the decoding checks need only its code.
        repo.product = new ProductWeb("0D0E0F10", code, 1, 1, "Test", null);
        return repo;
    }

    private static ProductStatus status(WebProductsRepo repo) throws Exception {
        // prodStatus is private, so it is read by reflection, and this name must follow any rename
        // of the field.
        Field f = WebProductsRepo.class.getDeclaredField("prodStatus");
        f.setAccessible(true);
        return (ProductStatus) f.get(repo);
    }

    private static JSONArray answer(String... kv) throws Exception {
        JSONArray pairs = new JSONArray();
        // Pairs up alternate arguments, so answer("S4", "92") gives [{"P":[{"K":"S4","V":"92"}]}];
        // an odd count throws.
        for (int i = 0; i < kv.length; i += 2) pairs.put(new JSONObject().put("K", kv[i]).put("V", kv[i + 1]));
        return new JSONArray().put(new JSONObject().put("P", pairs));
    }

    private static String utc(int secondsAgo) {
        SimpleDateFormat fmt = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
        fmt.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Formats as dd-MM-yyyy HH:mm:ss in UTC. A negative secondsAgo gives a future time, and
        // 1000L keeps the multiplication in long.
        return fmt.format(new Date(new Date().getTime() - secondsAgo * 1000L));
    }
}
