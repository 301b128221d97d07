import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The help (scene 998) and about (scene 997) pages. GameCanvas moves page between 0 and
 * lastHelpPage or lastInfoPage, and shares the font and its metrics for its own menu screens.
 */
class MenuView {
	static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	static int lineHeight = font.getHeight();
	/**
	 * Measured on a CJK character because every page text is Chinese.
	 */
	static int charWidth = font.charWidth('国');
	int page;
	int lastHelpPage;
	int lastInfoPage;
	private int width;

	private String[][] helpPages = {
		{ "基本操作",
			"左键或4：向左走",
			"右键或5：向右走",
			"下键或7、8：蹲下",
			"上键或1、2：进门、对话",
			"确定键或9：射击",
			"6键：切换武器",
			"左软键：游戏菜单" },
		{ "钢索",
			"右软键或#：发射钢索",
			"按住上键：向上发射",
			"行走或蹲下：水平发射",
			"钩住后左、右键：摆动",
			"钩住后上键或右软键：拉起",
			"钩住后下键：松开",
			"挂在边缘时上键：爬上" },
		{ "菜单",
			"左、右键：选择项目",
			"上、下键：选择菜单项",
			"确定键或左软键：决定",
			"右软键：返回",
			"说明中上、下键：翻页" },
	};

	private String[][] infoPages = {
		{ "关于",
			"Bionic",
			"版本 1.0.0",
			"横版动作游戏：",
			"用钢索手臂摆荡、",
			"攀爬和战斗。" },
	};

	MenuView(int width, int height) {
		this.width = width;
		lastHelpPage = helpPages.length - 1;
		lastInfoPage = infoPages.length - 1;
	}

	void drawHelp(Graphics graphics) {
		drawPage(graphics, helpPages, lastHelpPage);
	}

	void drawInfo(Graphics graphics) {
		drawPage(graphics, infoPages, lastInfoPage);
	}

	/** Line 0 of a page is its title; the page number shows at the bottom. */
	private void drawPage(Graphics graphics, String[][] pages, int lastPage) {
		// page must lie in 0..lastPage of the array being drawn; GameCanvas keeps it there.
		String[] lines = pages[page];
		graphics.setFont(font);
		// 39168 is 0x009900 and 26112 is 0x006600; -1 gives white.
		graphics.setColor(39168);
		// The background is always filled 240 pixels tall, whatever the constructor's height.
		graphics.fillRect(0, 0, width, 240);
		graphics.setColor(26112);
		graphics.fillRect(0, 0, width, 25);
		graphics.setColor(-1);
		// Anchor 17 is HCENTER | TOP, so the title is centred on the screen.
		graphics.drawString(lines[0], width >> 1, 5, 17);
		for (int row = 1; row < lines.length; row++) {
			// Anchor 20 is LEFT | TOP. Rows are one line height plus 5 apart, so with a 12-pixel
			// font row 3 sits at 30 + 17 * 2 = 64.
			graphics.drawString(lines[row], 10, 30 + (lineHeight + 5) * (row - 1), 20);
		}
		// Shown 1-based: page 0 of lastPage 2 reads "1/3".
		graphics.drawString((page + 1) + "/" + (lastPage + 1), width >> 1, 240 - lineHeight - 5, 17);
	}
}
