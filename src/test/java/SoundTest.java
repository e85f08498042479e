/*
 * Drives the game through Phone to check that the menu music Player is started or not as the sound
 * volume changes, while another Displayable is current, and during a race. It then wraps the
 * emulator's Device in a dynamic proxy that counts vibrate calls and puts two cars on a collision
 * course. A second test feeds a MusicPlayer proxied tracks with a slow stop and checks that
 * shutdown still ends while a track switch is under way.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.media.Player;

import org.junit.Test;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;

/** The menu music follows the sound volume, stops in races and while the game is hidden; a crash vibrates. */
public class SoundTest {
    /**
     * Static so the anonymous InvocationHandler can increment it; it is never reset, so only a
     * positive count is checked.
     */
    static int vibrations;

    @Test
    public void musicFollowsTheVolumeAndCrashesVibrate() {
        Phone.startToMainMenu();
        final Player music = GameAssets.getPlayer(0);
        // Phone.waitFor polls these conditions, so each call reads the player's current state.
        Phone.Condition playing = new Phone.Condition() {
            public boolean holds() {
                return music.getState() == Player.STARTED;
            }
        };
        Phone.Condition silent = new Phone.Condition() {
            public boolean holds() {
                return music.getState() != Player.STARTED;
            }
        };
        Phone.waitFor("the menu music", playing);

        Phone.choose(3);             // Setup, Sound: Off, then Medium
        Phone.waitForMenu(2);
        Phone.choose(5);
        Phone.waitForMenu(26);
        // Silence is awaited only after all three presses; two RIGHT presses from there give the
        // volume 2 that is checked at the end.
        for (int i = 0; i < 3; i++) {
            Phone.press(Phone.LEFT);  // each step sets the volume
        }
        Phone.waitFor("silence", silent);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.RIGHT);
        Phone.waitFor("the music again", playing);
        Phone.press(Phone.FIRE);
        Phone.waitForMenu(2);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitForMenu(1);

        Display display = Display.getDisplay(GameEngine.midlet);
        // Making a Form current hides the game's canvas; Screen.showCanvas then brings it back.
        display.setCurrent(new Form("another application")); // the game is hidden
        Phone.waitFor("silence while hidden", silent);
        Screen.showCanvas();
        Phone.waitFor("the music when shown", playing);

        final Device device = DeviceFactory.getDevice();
        // Every Device method is forwarded to the original device so the emulator keeps working;
        // only vibrate is counted on the way.
        DeviceFactory.setDevice((Device) Proxy.newProxyInstance(Device.class.getClassLoader(), new Class[] {Device.class},
                new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                        if (method.getName().equals("vibrate")) {
                            vibrations++;
                        }
                        return method.invoke(device, args);
                    }
                }));
        RaceTest.quickRaceFromMainMenu();
        Phone.waitFor("silence in the race", silent);
        // With the game paused, only the 25 update calls below move the cars.
        GameEngine.pause();
        Vehicle player = SceneManager.getRacer(0), other = SceneManager.getRacer(1);
        // The two cars get mirrored states, with opposite signs in each written component, so the
        // updates drive them into each other; the writes are made while holding SceneManager's
        // class lock so code taking the same lock sees all of them or none.
        synchronized (SceneManager.class) {
            player.state[3] = -3; player.state[4] = 0; player.state[0] = (float) Math.PI / 2; player.state[8] = 10; player.state[9] = 0;
            other.state[3] = 3; other.state[4] = 0; other.state[0] = (float) -Math.PI / 2; other.state[8] = -10; other.state[9] = 0;
        }
        for (int step = 0; step < 25; step++) {
            SceneManager.update(40);
        }
        assertTrue(vibrations > 0);
        // The Medium volume set in Setup survives the race.
        assertEquals(2, GameState2.getVolume());
    }

    /** A track that reports itself playing and takes the given time to stop. */
    static Player track(final long stopMs) {
        // Every method returns null except getState, which always reports STARTED; stop sleeps for
        // stopMs first.
        return (Player) Proxy.newProxyInstance(Player.class.getClassLoader(), new Class[] {Player.class},
                new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                        if (method.getName().equals("stop")) {
                            Thread.sleep(stopMs);
                        }
                        return method.getName().equals("getState") ? Integer.valueOf(Player.STARTED) : null;
                    }
                });
    }

    @Test
    public void shuttingTheMusicDownWhileItSwitchesTracksEnds() throws Exception {
        // The first track takes 400 ms to stop; the pause lets the play thread take it up before
        // the switch.
        final MusicPlayer music = new MusicPlayer(track(400));
        Phone.pause(200);
        music.enqueue(track(0));     // the play thread stops the first track, slowly
        // Shutdown starts about 100 ms into the first track's 400 ms stop, so it races the switch;
        // endsWithin fails the test if it does not return in 3 s.
        Phone.pause(100);
        Phone.endsWithin(3000, new Thread() {
            public void run() {
                music.shutdown();
            }
        });
    }
}
