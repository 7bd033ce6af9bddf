import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class StartupTest
{

	@Test
	public void startsToTheMainMenu() throws Exception
	{
		GameDriver.startToMenu(0);
		assertEquals(-4, GameCanvas.state);
		assertSame(Strings.mainMenuItems[0], GameDriver.canvas.listLabels);
		assertEquals(1, GameCanvas.selectedItem);
	}
}
