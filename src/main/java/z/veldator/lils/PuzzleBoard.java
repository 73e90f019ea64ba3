package z.veldator.lils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import z.veldator.j2me.graphics.TextRenderer;
import z.veldator.j2me.util.ImageLoader;
import z.veldator.j2me.util.ResourceLoader;

public final class PuzzleBoard {
	
	public int result = 0;
	
	public GameCanvas canvas;
	
	// kind: 0 = 提示, 1 = 选择, 2 = 等待, 3 = 输入
	public int kind = 0;
	// 框样式, 0=全黑背景, 1=普通背景, 2=普通背景带输入框, 3=背景图片
	public int style = 0;
	
	public TextRenderer font;
	
	public char[] text = new char[0];
	// 自动折行后的各行
	public short[][] lines;
	
	public char[] title = new char[0];
	
	// 对话框相关外观尺寸
	public int originX = 0;
	public int originY = 0;
	public int boardWidth = 0;
	public int boardHeight = 0;
	public int arrowX = 0;
	public int arrowTopY = 0;
	public int arrowBottomY = 0;
	public int arrowSize = 0;
	public int textX = 0;
	public int textY = 0;
	public int textWidth = 0;
	public int textHeight = 0;
	// 输入框Y坐标
	public int inputY = 0;
	
	// 滚动时按键按住，暂存滚动状态
	public int pendingScroll = -1;
	
	public boolean scrollable = false;
	public int scrollOffset = 0;
	public int visibleLines = 0;
	
	// 提示图标, 提示框中其位也表示可用的按键
	public int iconId;

	// 背景图片
	private static Image backgroundImage;

	// 连续拖动计数
	public static int repeatCount = 0;
	// 对话框循环控制
	private boolean running;


	public PuzzleBoard(int kind, int style, char[] text, char[] title, TextRenderer font, GameCanvas canvas, int iconId) {
		this.kind = kind;
		this.style = style;
		this.text = text;
		this.title = title;
		this.iconId = (byte) iconId;
		this.font = font;
		this.canvas = canvas;
		
		// 设置外观尺寸
		switch (style) {
		case 0: // 提示框
			originX = 0;
			originY = 0;
			break;
		case 1: // 等待框
		case 2:
			originX = GameCanvas.iconFont.measure(0) >> 1;
			originY = 0 + GameCanvas.headerHeight;
			break;
		case 3: // 背景图片框
			originX = GameCanvas.iconFont.measure(0) >> 1;
			originY = backgroundImage.getHeight();
			break;
		}
		
		boardWidth = 360 - 2 * originX;
		boardHeight = 360 - originY - GameCanvas.footerHeight;
		
		// 箭头尺寸
		arrowX = originX + ((boardWidth - GameCanvas.iconFont.measure(0)) >> 1) + GameCanvas.iconFont.measure(0);
		arrowTopY = originY + 10;
		arrowBottomY = originY + boardHeight - 10;
		arrowSize = 5;
		
		textX = originX + 5 + GameCanvas.iconFont.measure(0);
		textWidth = boardWidth - 10 - GameCanvas.iconFont.measure(0);
		textY = arrowTopY + 10;
		textHeight = boardHeight - 20;
		
		// 自动折行
		lines = font.wrap(text, textWidth);
		// 可视区行数
		visibleLines = textHeight / (font.lineHeight + font.lineSpacing);
		
		int totalHeight = lines.length * (font.lineHeight + font.lineSpacing) - font.lineSpacing;
		
		pendingScroll = -1;
		if (totalHeight > textHeight) { // 可以滚动
			scrollable = true;
			// 箭头尺寸
			arrowX = originX + ((boardWidth - GameCanvas.iconFont.measure(0)) >> 1) + GameCanvas.iconFont.measure(0);
			arrowTopY = originY + 10;
			arrowBottomY = originY + boardHeight - 10 - arrowSize;
			arrowSize = 5;
			
			textX = originX + 5 + GameCanvas.iconFont.measure(0);
			textWidth = boardWidth - 10 - GameCanvas.iconFont.measure(0);
			textY = arrowTopY + arrowSize + 5;
			textHeight = boardHeight - 15 - arrowSize * 2 - 15;
			
			visibleLines = textHeight / (font.lineHeight + font.lineSpacing);
			
		} else { // 适应行数, 靠底显示
			textHeight = totalHeight;
			boardHeight = textHeight + 20;
			originY = 360 - boardHeight - GameCanvas.footerHeight;
			
			textY = originY + 10;
		}
		
		// 根据情况设定输入框
		switch (style) {
		case 2: // 输入框
			textHeight = textHeight + 24;
			boardHeight = textHeight + 20;
			originY = 360 - boardHeight - GameCanvas.footerHeight;
			
			textY = originY + 10;
			
			inputY = textY + totalHeight + 8;
			
			break;
		}

		GameCanvas.clearHitAreas();
		switch(kind) {
		case 0:
			// 提示框
			if (iconId == 1) {
				GameCanvas.addHitArea(0, 360 - GameCanvas.menuHeight, 90, GameCanvas.menuHeight, 0, 1, -1, -1, -1, -1, -1); // 左软键
			} else {
				GameCanvas.addHitArea(180, 360 - GameCanvas.menuHeight, 180, GameCanvas.menuHeight, 1, 1, -1, -1, -1, -1, -1); // 右软键
			}
			break;
		case 1:
			// 选择是否
			GameCanvas.addHitArea(0, 360 - GameCanvas.menuHeight, 90, GameCanvas.menuHeight, 0, 1, -1, -1, -1, -1, -1); // 左软键
			GameCanvas.addHitArea(180, 360 - GameCanvas.menuHeight, 180, GameCanvas.menuHeight, 1, 1, -1, -1, -1, -1, -1); // 右软键
			break;
		case 2:
			// 等待, 仅右软键
			GameCanvas.addHitArea(180, 360 - GameCanvas.menuHeight, 180, GameCanvas.menuHeight, 1, 1, -1, -1, -1, -1, -1); // 右软键
			break;
        case 3:
            GameCanvas.addHitArea(180, 360 - GameCanvas.menuHeight, 180, GameCanvas.menuHeight, 1, 1, -1, -1, -1, -1, -1); // 右软键
            break;
		}

		if (scrollable) {
			GameCanvas.addHitArea(canvas.hitX, canvas.hitY, canvas.hitWidth, canvas.hitHeight, 29, 1, -1, -1, -1, -1, 0);
			GameCanvas.addHitArea(canvas.hitX, canvas.hitY, canvas.hitWidth, canvas.hitHeight, 30, 1, -1, -1, -1, -1, 1);
		}
	}
	public final void paint(Graphics g) {

		g.setClip(0, 0, 360, 360);
		if (style == 0) { // 提示对话框，用全黑背景块
			g.setColor(0x000000);
			g.fillRect(0, 0, 360, 360);
		} else if (style == 3) {
			g.setColor(0xeb7ab1);
			g.fillRect(0, 0, 360, 360);
			g.drawImage(backgroundImage, (360 - backgroundImage.getWidth()) >> 1, 0, Graphics.TOP | Graphics.LEFT);
			g.setColor(0x000000);
			g.fillRect(0, 360 - GameCanvas.footerHeight, 360, GameCanvas.footerHeight);
		} else { // 其他对话框, 用通用背景
			GameCanvas.drawBackground(g);
		}
		
		if (title != null && title.length > 0) {
			font.drawText(g, title, 0, 0, 360, GameCanvas.headerHeight, Graphics.HCENTER | Graphics.VCENTER);
		}
		
		// 绘制文本框
		GameCanvas.drawFrame(g, originX, originY, boardHeight, 0);
		// 文本框底色
		g.setColor(0xef207b);
		int sideWidth = GameCanvas.iconFont.measure(0);
		g.fillRect(originX + sideWidth, originY, boardWidth >> 1, boardHeight);
		g.fillRoundRect(originX + sideWidth, originY, boardWidth - sideWidth, boardHeight, 10, 10);
		// 文本框内部白块, 10是圆角大小
		g.setColor(0xffffff);
		g.fillRect(originX + sideWidth + 1, originY + 3, (boardWidth >> 1) - 2 , boardHeight - 6);
		g.fillRoundRect(originX + sideWidth + 1, originY + 3, boardWidth - sideWidth - 2, boardHeight - 6, 10, 10);
		// 判断kind, 分别处理
		switch(kind) {
		case 0:
		case 1:
		case 2:
			if (scrollable) {
				g.setClip(textX, textY, textWidth, textHeight);
				font.drawLines(g, text, lines, textX, textY - scrollOffset % (font.lineHeight + font.lineSpacing), textWidth, Graphics.HCENTER, scrollOffset / (font.lineHeight + font.lineSpacing), visibleLines + 1);
			} else {
				g.setClip(originX, originY, boardWidth, boardHeight);
				font.drawText(g, text, textX, textY, textWidth, textHeight, Graphics.HCENTER | Graphics.VCENTER);
			}
			break;
			
		case 3:
			font.drawText(g, text, textX, textY, textWidth, textHeight, Graphics.HCENTER | Graphics.TOP);
			break;
		}
		
		// 结束可见区域裁剪
		g.setClip(0, 0, 360, 360);
		switch (kind) {
		case 3: // 输入
			g.setColor(0x000000);
			g.drawRect(textX, inputY, textWidth - 1, 15);
			font.drawString(g, GameCanvas.keyHandler.buffer.toString(), textX, inputY, textWidth, 16, Graphics.HCENTER | Graphics.VCENTER);
			break;
		}
		if (scrollable) {
			// 上箭头
			if (scrollOffset / (font.lineHeight + font.lineSpacing) > 0) {
				GameCanvas.drawScrollArrow(g, arrowX , arrowTopY, arrowSize, true, 0xffef207b);
			}
			if((scrollOffset / (font.lineHeight + font.lineSpacing) + visibleLines) < lines.length) {
				// 下箭头
				GameCanvas.drawScrollArrow(g, arrowX , arrowBottomY, arrowSize, false, 0xffef207b);
			}
		}
		if (kind != 2) {
			GameCanvas.drawIcon(g, iconId);
		}

	}
	public static final int showChoice(int kind, int style, char[] text, char[] title, TextRenderer font, GameCanvas canvas, int iconId) {
		GameCanvas.subScreen = new PuzzleBoard(kind, style, text, title, font, canvas, iconId);
		GameCanvas.subScreen.runLoop();
		int result = GameCanvas.subScreen.result;

		GameCanvas.subScreen = null;
		GameCanvas.currentScreen = null;
		System.gc();

		return result;
	}
	public static final int showWithImage(int kind, char[] text, char[] title, int fid, TextRenderer font, GameCanvas canvas, int iconId) {
		GameCanvas.music = ResourceLoader.getInstance().load("end.mid");

		ImageLoader.getInstance();
		backgroundImage = ImageLoader.getInstance().load("f" + (fid - 1) + ".png");

		GameCanvas.saveGame(false);
		GameCanvas.updateRecentScores();

		Mid.prepareEnding();

		GameCanvas.subScreen = new PuzzleBoard(kind, 3, text, title, font, canvas, iconId);
		GameCanvas.subScreen.runLoop();
		int result = GameCanvas.subScreen.result;

		Mid.audio.control((byte)0, (byte)0x05);
		Mid.audio.command((byte)1);

		GameCanvas.subScreen = null;
		backgroundImage = null;
		System.gc();

		return result;
	}
	
	public static final String inputText(char[] text, char[] title, TextRenderer font, GameCanvas canvas, int minLength, int maxLength) {
		//初始化
		GameCanvas.keyHandler.setInput(true, maxLength);
		if(GameCanvas.keyHandler.buffer.length() > 0) {
			GameCanvas.keyHandler.buffer.delete(0, GameCanvas.keyHandler.buffer.length());
		}
		//显示
		GameCanvas.subScreen = new PuzzleBoard(3, 2, text, title, font, canvas, 4);
		GameCanvas.subScreen.runLoop();
		//输出
		GameCanvas.keyHandler.setInput(false, 0);
		GameCanvas.subScreen = null;
		System.gc();
		
		return GameCanvas.keyHandler.buffer.toString();
	}
	public static final void showAndWait(char[] text, char[] title, TextRenderer font, Thread thread, GameCanvas canvas) throws Exception {
		GameCanvas.subScreen = new PuzzleBoard(2, 1, text, title, font, canvas, -1);
		canvas.repaint();
		canvas.serviceRepaints();
		
		thread.join();
		
		GameCanvas.subScreen = null;
		System.gc();
	}
	private void update() {
		
		// 读出队列信息
		drainQueue();
		
		// 按键按住时持续滚动
		if (scrollable) {
			if (pendingScroll == 1) {
				scrollUp();
			} else if (pendingScroll == 2) {
				scrollDown();
			}
		}

		switch (kind) {
		case 3:
			if (GameCanvas.keyHandler.buffer.length() == 0) {
				iconId = 4;
			} else if (GameCanvas.keyHandler.buffer.length() < 3) {
				iconId = 8;
			} else if (GameCanvas.keyHandler.buffer.length() >= 3) {
				iconId = 9;
			}
			break;
		}

		if (GameCanvas.screenState == 3) {
			if (SessionController.isActive()) {
				GameCanvas.gameState = SessionController.pendingGameState;
				GameCanvas.screenState = SessionController.pendingScreenState;

				SessionController.setActive(false);
			}
			else{
				GameCanvas.keyHandler.clear();
			}
		}

		if (style == 3) {
			GameCanvas.scheduleMusic(GameCanvas.music, 11000);
		}
	}
	public final void drainQueue() {

		if (GameCanvas.pointerHandler == null) {
			return;
		}

		while(GameCanvas.pointerHandler.pending) {
			GameCanvas.pointerHandler.advance();

			switch(GameCanvas.pointerHandler.kind) {
				case 1:
					if (repeatCount < 8) {
						canvas.handlePointer(GameCanvas.pointerHandler.x, GameCanvas.pointerHandler.y, false, (byte)2);
						sendPendingMove();
					}
					
					GameCanvas.pointerHandler.kind = -1;
					
					GameCanvas.lastPointerY = GameCanvas.pointerHandler.y;

					GameCanvas.pointerHandler.x = -1;
					GameCanvas.pointerHandler.y = -1;
					repeatCount = 0;
					break;
				case 2:
					if (GameCanvas.pointerHandler.y > GameCanvas.lastPointerY) {
						canvas.handlePointer(GameCanvas.pointerHandler.x, GameCanvas.pointerHandler.y, true, (byte)1);
					}
					else if (GameCanvas.pointerHandler.y < GameCanvas.lastPointerY) {
						canvas.handlePointer(GameCanvas.pointerHandler.x, GameCanvas.pointerHandler.y, true, (byte)0);
					}
					
					sendPendingMove();
					
					GameCanvas.pointerHandler.kind = -1;
					
					GameCanvas.lastPointerY = GameCanvas.pointerHandler.y;

					GameCanvas.pointerHandler.x = -1;
					GameCanvas.pointerHandler.y = -1;

					repeatCount++;
					break;
			}
		}
	}
	public final void sendPendingMove() {
		if (GameCanvas.soundState[4] != -1) {
			int moveTag = GameCanvas.soundState[4];

			GameCanvas.soundState[4] = -1;

			canvas.triggerHitArea(GameCanvas.soundState[0], GameCanvas.soundState[1], moveTag,
					GameCanvas.soundState[6], GameCanvas.soundState[7], GameCanvas.soundState[8],
					GameCanvas.soundState[9], GameCanvas.soundState[10]);
		}
	}
	public final void handleKeys() {
		if (GameCanvas.keyHandler == null || GameCanvas.screenState == 3) {
			return;
		}
		// 解析按键队列
		while(GameCanvas.keyHandler.pending) {
			// 每个按键事件先停止持续滚动
			pendingScroll = -1;
			// 读取按键信息
			char keyCode = GameCanvas.keyHandler.nextChar();
			
			switch (GameCanvas.keyHandler.state) {
			case 0:
				switch(keyCode) {
				case '\0':
				case '\u0002':
				case '5':
					switch(kind) {
					case 0: // 提示框
						if ((iconId & 1) == 1) {
							running = false;
						}
						break;
					case 1: // 选择框
						result = 1;
						running = false;
						break;
					case 3:
						if (keyCode == '\0' || keyCode == '\u0002')
						{
							if (GameCanvas.keyHandler.buffer.length() >= 3)
							{
								running = false;
							}
						}
						break;
					}
					break;
				case '\u0001':
					switch(kind) {
					case 0:
						if ((iconId & 4) == 4) {
							running = false;							
						}
						break;
					case 1: // 选择框
						result = 2;
						running = false;
						break;
					case 3: // 输入框
						deleteChar();
						break;
					}
					break;
				case '\u0005':
				case '2':
					if (scrollable) {
						pendingScroll = 1;
						scrollUp();
					}
					break;
				case '\u0006':
				case '8':
					if (scrollable) {
						pendingScroll = 2;
						scrollDown();
					}
					break;
				case '\t':
					deleteChar();
					break;
				}
				break;
			case 1:
				pendingScroll = -1; // 停止持续滚动
				break;
			}
		}
		GameCanvas.keyHandler.state = -100;
	}
	private void deleteChar() {
		if (GameCanvas.keyHandler.buffer.length() > 0) {
			GameCanvas.keyHandler.buffer.deleteCharAt(GameCanvas.keyHandler.buffer.length() - 1);
		} else {
			running = false;
		}
	}
	public final void scrollDown() {
		scrollOffset += 4;
		if (scrollOffset >= (lines.length - visibleLines) * (font.lineHeight + font.lineSpacing)) {
			scrollOffset = (lines.length - visibleLines) * (font.lineHeight + font.lineSpacing);
		}
	}
	public final void scrollUp() {
		scrollOffset -= 4;
		if (scrollOffset < 0) {
			scrollOffset = 0;
		}
	}
	private void runLoop() {
		// 清除按键数据
		GameCanvas.keyHandler.clear();
		
		// 准备好第一帧时间
		GameCanvas.frameStart = System.currentTimeMillis();
		GameCanvas.frameAccum = 0;
		// 开始循环
		running = true; // 开始对话框
		while (running && GameCanvas.running) {
			// 复位绘图标志
			GameCanvas.frameReady = false;
			// 更新帧时间
			GameCanvas.frameAccum += GameCanvas.elapsedMillis();
			// 累积时间每满一帧(80毫秒)更新一次
			while (GameCanvas.frameAccum > 80 && running) {

				GameCanvas.frameReady = true;

				// 更新对话框状态
				update();
		
				// 累积时间
				GameCanvas.frameAccum -= 80;
			}
			
			if (GameCanvas.frameReady) {
				canvas.repaint();
				canvas.serviceRepaints();
			}
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			// 处理按键
			handleKeys();
		}
		// 清除按键数据
		GameCanvas.keyHandler.clear();
	}
}
