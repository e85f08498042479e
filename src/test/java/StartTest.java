import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
    @Test
    public void introAndSoundQuestionLeadToTheMainMenu() {
        Phone.startToMainMenu();
        ItemGroup menu = ActionTimeline.peekLast();
        assertEquals(1, menu.getId());
        // the title is read from the language file
        assertTrue(menu.getName().length() > 0 && !menu.getName().equals("UKEY"));
        assertEquals(2, menu.getSelectedId());
        // the turning arena behind the menu: the arena and one car
        assertTrue(SceneManager.getObjectCount() >= 2);
    }
}
