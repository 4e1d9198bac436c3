/*
 * A Message listener added before the start records the host's messages. Two UPs from the first
 * menu item wrap to More games, and choosing it must end the MIDlet and leave a message ending in
 * M.siteUrl.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.microemu.app.ui.Message;

/** Job 8: More games asks the phone to open SiteURL, then ends the MIDlet. */
public class MoreGamesTest {
    @Test
    public void job08_moreGamesOpensSiteUrlAndEnds() throws Exception {
        List<String> requests = new ArrayList<>();
        Message.addListener((level, title, text, error) -> requests.add(text));
        GameDriver.startToMenu(false);
        assertEquals("http://localhost/", M.siteUrl);
        GameDriver.press(GameDriver.UP);
        GameDriver.press(GameDriver.UP);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitFor("the MIDlet to end", () -> M.destroyed);
        assertTrue(requests.toString(), requests.stream().anyMatch(text -> text.endsWith("http://localhost/")));
    }
}
