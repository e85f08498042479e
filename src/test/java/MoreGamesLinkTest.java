import org.junit.Test;

/** More games: the main menu entry opens the WAP site, then the game exits. */
public class MoreGamesLinkTest {
    @Test
    public void moreGamesOpensTheWapSite() {
        Phone.startToMainMenu();
        // Listening starts before the choice, so the request is recorded.
        Links.listen();
        Phone.choose(40);
        Links.expect("http://wap.example.com");
    }
}
