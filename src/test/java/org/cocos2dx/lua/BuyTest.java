/*
 * Runs XYBuy after a QQ login and checks two things: what the buy-result handler, Lua function 4,
 * receives, and whether Unipay was asked to pay. It does this with the order server up, down, or
 * checking with another app key.
 */
package org.cocos2dx.lua;

import static org.cocos2dx.lua.GameConsole.lua;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.eldevik.hera.OrderServer;
import com.tencent.unipay.plugsdk.UnipayPlugAPI;

import java.util.List;

import org.cocos2dx.lua.luajava.LuaToJava;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** The buy job, after a QQ login, against the order server stand-in; what reached Lua is its buy-result handler, function 4. */
@RunWith(RobolectricTestRunner.class)
public class BuyTest {

    private OrderServer server;

    @Before
    public void loginWithTheOrderServerUp() throws Exception {
        GameConsole.startForTest();
        server = GameConsole.startOrderServer(GameConsole.APP_KEY);
        // Each test begins unpaid; only the paid case turns payment on.
        UnipayPlugAPI.setPaid(false);
        GameConsole.loginWith("QQ");
        // Clearing the log here means lua() and unipayAsked see only the buy.
        ShadowLog.clear();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private static List<String> buy(String price) throws InterruptedException {
        return buy(price, "60 gems");
    }

    private static List<String> buy(String price, String paydes) throws InterruptedException {
        LuaToJava.XYBuy("1001", price, paydes, "gems", "gem_60", "1");
        // The order request runs on another thread, so the looper is run for up to 10 seconds
        // until something reaches Lua.
        GameConsole.settle(10_000, () -> !lua().isEmpty());
        return lua();
    }

    private static boolean unipayAsked(String saveValue) {
        // A price of "6" is expected to reach Unipay as saveValue=60, logged under the EldeVik
        // tag.
        return ShadowLog.getLogsForTag("EldeVik").stream().anyMatch(log -> log.msg.endsWith("saveValue=" + saveValue));
    }

    @Test
    public void paidBuyIsConfirmedByTheServer() throws Exception {
        UnipayPlugAPI.setPaid(true);

        assertEquals(List.of("function 4: yes"), buy("6"));
        assertTrue(unipayAsked("60"));
    }

    @Test
    public void unpaidBuyFails() throws Exception {
        assertEquals(List.of("function 4: no"), buy("6"));
        assertTrue(unipayAsked("60"));
    }

    @Test
    public void emptyFieldsAreLeftOutOfTheSignature() throws Exception {
        assertEquals(List.of("function 4: no"), buy("6", ""));
        assertTrue(unipayAsked("60"));
    }

    @Test
    public void noOrderNoPayment() throws Exception {
        // With no server there is no order, and Unipay is never asked.
        server.stop();
        assertEquals(List.of("function 4: no"), buy("6"));
        assertFalse(unipayAsked("60"));

        // A server checking with a different app key from the SDK's also yields no order.
        server = GameConsole.startOrderServer("ANOTHER_APP_KEY");
        ShadowLog.clear();
        assertEquals(List.of("function 4: no"), buy("6"));
        assertFalse(unipayAsked("60"));
    }

    @Test
    public void priceMustBeWhole() {
        // A fractional price throws at once on the calling thread, before any request is made.
        assertThrows(NumberFormatException.class, () -> LuaToJava.XYBuy("1001", "6.5", "gems", "gems", "gem_60", "1"));
    }
}
