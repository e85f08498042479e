import org.junit.Test;

/** About: the screen's link opens the game's site, then the game exits. */
public class AboutLinkTest {
    @Test
    public void aboutOpensTheSite() {
        Phone.startToMainMenu();
        // Listening starts before the screen opens, so the link's request is recorded.
        Links.listen();
        Phone.choose(35);
        Phone.waitForScreen(12);
        Phone.press(Phone.SOFT_LEFT);
        Links.expect("http://jag.example.com");
    }
}
