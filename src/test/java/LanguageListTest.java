import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LanguageListTest {
    @Test
    public void firstStartListsEachTextTableAndChoosingOneLoadsAndSavesIt() throws Exception {
        GameDriver.start(-8);
        short[] list = (short[]) GameDriver.get(GameScreen.class, "screenData");
        assertEquals("one entry per text table", 1, (list.length - 9) / 4);

        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitScreen(-6);
        assertEquals(36, TextRenderer.getCharCount());
        assertTrue(MathUtils.recordStoreExists("ATRS"));
    }
}
