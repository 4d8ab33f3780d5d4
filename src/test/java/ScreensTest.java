/*
 * Follows links between screens and checks what entering one does. The tavern awards 5 to score
 * and energy only on the first visit, and entering the forest vibrates the phone.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;

public class ScreensTest {

    @Test
    public void aLinkLeadsToItsScreenWhoseAwardIsGivenOnce() throws Exception {
        Play play = Play.village();
        assertTrue(play.shows("Als tapferer Recke kommst du ins Dorf."));
        short score = play.game.score;
        play.pick("In die Taverne");
        assertEquals(Play.TAVERN, play.game.currentScreen);
        assertTrue(play.shows("In der Taverne ist es warm und laut."));
        assertEquals(score + 5, play.game.score);
        assertEquals(score + 5, play.game.energy);
        play.pick("Zurück ins Dorf");
        assertEquals(Play.VILLAGE, play.game.currentScreen);
        play.pick("In die Taverne");
        // A second visit to the tavern leaves the score where the first visit put it.
        assertEquals(score + 5, play.game.score);
    }

    @Test
    public void theSignalVibratesForItsTenthsOfASecond() throws Exception {
        Play play = Play.village();
        final Device device = DeviceFactory.getDevice();
        final List<Object> vibrations = new ArrayList<>();
        // Wraps the device in a proxy that records each vibrate argument and passes every call on.
        // The finally block puts the real device back for later tests.
        DeviceFactory.setDevice((Device) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {Device.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("vibrate")) {
                        vibrations.add(args[0]);
                    }
                    return method.invoke(device, args);
                }));
        try {
            play.pick("In den Wald");
        } finally {
            DeviceFactory.setDevice(device);
        }
        assertEquals(Play.FOREST, play.game.currentScreen);
        // Entering the forest vibrates exactly once, for 500.
        assertArrayEquals(new Object[] {500}, vibrations.toArray());
    }
}
