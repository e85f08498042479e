import org.junit.Test;

/** Buy: the demo screen's link opens the game's page, then the game exits. */
public class BuyLinkTest {
    @Test
    public void theDemoScreenOpensTheGamePage() {
        Phone.startToMainMenu();
        // Listening starts before the screen opens, so the link's request is not missed.
        Links.listen();
        RaceMenus.showDemo();        // as a limited game shows it; the main menu's Buy entry opens the same
        Phone.waitForScreen(13);
        Phone.press(Phone.SOFT_LEFT);
        Links.expect("http://wap.example.com/game/ca");
    }
}
