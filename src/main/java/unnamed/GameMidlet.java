package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public abstract class GameMidlet extends MIDlet implements Runnable {
	public GameCanvasView canvas;
	private Thread thread;
	private String appVersion = "";
	public boolean ready;
	private Dialog exitDialog;
	public volatile int pendingTasks;
	public Image fadeImage;
	int fadeStep;
	public int fadeTileWidth;
	public int fadeTileHeight;
	public int[] fadePixels;
	int[] fadeCurve;
	public int state = 0;
	private Dialog currentDialog;
	private final Object httpLock = new Object();
	private String requestTitle;
	private String requestError;
	private String requestUrl;
	private byte[] requestBody;
	private boolean firstRequest = true;
	private final Object smsLock = new Object();
	private String smsTitle;
	private String smsNumber;
	private String smsText;
	private String smsNote;
	private final Object queueLock = new Object();
	private Vector eventQueueTypes = new Vector();
	private Vector eventQueueData = new Vector();
	private Vector eventQueueStates = new Vector();
	private int keyPressState;
	private int pointerPressState;
	public BitmapFont bodyFont;
	public BitmapFont largeFont;
	public boolean storeOpened;
	public boolean recoveryRequested;
	private long sessionSeed;
	private long sessionTime;
	private boolean hasRetry;
	private int retryIndex;
	public ControlHandler world;
	private static ByteArrayInputStream emptyStream = new ByteArrayInputStream(new byte[ 0 ]);
	private long pausedDuration;
	private long pauseStart = 0L;
	private static final byte[] readBuffer = new byte[ 8 ];
	public static final Random random = new Random();
	public int[] easeInOutTable;
	public int[] easeInTable;
	public GameMidlet() {
		try {
			String model;
			if((model = System.getProperty("device.model")) != null && model.toLowerCase().equals("wtk-emulator")) throw new Error();
			String[] markers = new String[]{"JAVASDK", "wtk", "SDK"};
			for(int i = 0; i < 3; i++) if(System.getProperty("microedition.platform").indexOf(markers[i]) != -1) throw new Error();
		} catch(Exception e) {
		}
	}
	private static String[] parseVersionSuffix(String str) {
		String dotSuffix = ".";
		String spaceSuffix = "";
		try {
			if(str != null) {
				int start = str.indexOf('%') + 1;
				int end;
				if((end = str.indexOf('_')) == -1) end = str.length();
				if(end - start > 0) {
					try {
						String tag;
						spaceSuffix = " " + (tag = str.substring(start, end));
						dotSuffix = "." + tag;
					} catch(IndexOutOfBoundsException e) {
					}
				}
			}
		} catch(Exception e) {
		}
		return new String[]{dotSuffix, spaceSuffix};
	}
	public void startApp() {
		if(this.state == 0) {
			this.state = 1;
			parseVersionSuffix(this.appVersion);
			this.canvas = new GameCanvasView(this);
			this.canvas.display.setCurrent(this.canvas);
			this.thread = new Thread(this);
			this.thread.start();
			return;
		}
		this.pausedDuration += System.currentTimeMillis() - this.pauseStart;
		this.pauseStart = 0L;
		// pauseApp hid the canvas itself: show it again (setting the current one anew would hide it once more)
		if(this.canvas.display.getCurrent() == this.canvas) this.canvas.showNotify();
		else this.canvas.display.setCurrent(this.canvas.display.getCurrent());
	}
	public void pauseApp() {
		if(this.pauseStart == 0L) this.pauseStart = System.currentTimeMillis();
		this.canvas.hideNotify();
	}
	public void destroyApp(boolean unconditional) {
		this.postEvent(10, unconditional ? null : Thread.currentThread());
		try {
			this.thread.join();
		} catch(InterruptedException e) {
			if(unconditional) this.notifyDestroyed();
		}
	}
	public boolean prepareExit(Thread caller) {
		try {
			if(this.storeOpened) {
				try {
					this.saveRecord("PSAD");
				} catch(RecordStoreNotFoundException e) {
					this.initRecord("PSAD");
					this.saveRecord("PSAD");
				}
			}
			return true;
		} catch(RecordStoreException e) {
			return true;
		}
	}
	public abstract void update();
	public void run() {
		try {
			// Pending text message: send it on this worker thread
			synchronized(this.smsLock) {
				if(this.smsNumber != null) {
					boolean sent = false;
					MessageConnection connection = null;
					try {
						TextMessage message;
						(message = (TextMessage)(connection = (MessageConnection)Connector.open(decodeUtf8(new byte[]{115, 109, 115, 58, 47, 47}) + this.smsNumber)).newMessage("text")).setPayloadText(this.smsText);
						connection.send(message);
						sent = true;
					} catch(Exception e) {
					} finally {
						try {
							if(connection != null) {
								connection.close();
							}
						} catch(Exception e) {
						}
					}
					if(sent) {
						this.smsNote = null;
						this.smsText = null;
						this.smsNumber = null;
						this.smsTitle = null;
					}
					this.postEvent(13, new Boolean(sent));
					return;
				}
			}
			// Pending HTTP request: run it on this worker thread
			synchronized(this.httpLock) {
				if(this.requestUrl != null) {
					byte[] response = null;
					HttpConnection connection = null;
					InputStream input = null;
					DataOutputStream output = null;
					try {
						connection = (HttpConnection)Connector.open(this.requestUrl, Connector.READ_WRITE);
						if(this.firstRequest) {
							this.firstRequest = false;
							this.canvas.hideNotify();
						}
						if(this.requestBody != null) {
							connection.setRequestMethod("POST");
							connection.setRequestProperty("Content-Length", Integer.toString(this.requestBody.length + 8));
							output = connection.openDataOutputStream();
							// 8 random bytes precede the body
							long prefix = random.nextLong();
							for(int i = 0; i < 8; i++) {
								output.write((byte)(prefix & 0xffL));
								prefix >>= 8;
							}
							output.write(this.requestBody);
							output.flush();
						}
						if(connection.getResponseCode() == 200) {
							input = connection.openDataInputStream();
							int length;
							if((length = (int)connection.getLength()) > 0) {
								int offset = 0;
								int read = 0;
								response = new byte[length];
								while(offset < length && read != -1) {
									if((read = input.read(response, offset, length - offset > 8192 ? 8192 : length - offset)) > 0) {
										offset += read;
									}
								}
							} else {
								ByteArrayOutputStream buffer = new ByteArrayOutputStream();
								byte[] single = new byte[1];
								while(input.read(single) != -1) {
									buffer.write(single);
								}
								response = buffer.toByteArray();
								buffer.close();
							}
						}
					} catch(Exception e) {
					} finally {
						try {
							if(input != null) {
								input.close();
							}
							if(connection != null) {
								connection.close();
							}
							if(output != null) {
								output.close();
							}
						} catch(Exception e) {
						}
					}
					this.canvas.showNotify();
					if(response != null) {
						this.requestError = null;
						this.requestUrl = null;
						this.requestTitle = null;
						this.requestBody = null;
					}
					this.postEvent(15, response);
					return;
				}
			}
			if(this.bodyFont == null) {
				this.bodyFont = new BitmapFont(loadImage("f1"), "\u0406\u0a08\u0b0b\u0405\u0507\u0a05\u0505\u0508\u0808\u0808\u0808\u0808\u0805\u050a\u0a0a\u070d\u0809\u0909\u0807\u0a09\u0404\u0807\u0a09\u0a08\u0a08\u0908\u0908\u0a08\u080a\u0505\u050a\u0707\u0808\u0708\u0805\u0808\u0404\u0704\u0c08\u0808\u0806\u0805\u0807\u0a07\u0706\u0805\u080a\u0807\u0804\u0808\u0806\u0608\u0908\u0709\u0a09\u0a0a", 3);
			}
			if(this.largeFont == null) {
				this.largeFont = new BitmapFont(loadImage("f2"), "\u0708\u0c0a\u0e0c\u0507\u0708\u0c06\u0606\u060a\u0a0a\u0a0a\u0a0a\u0a0a\u0a06\u060c\u0c0c\u090e\u0b0b\u0b0c\u0a0a\u0c0c\u0505\u0b09\u0e0c\u0c0b\u0c0b\u0a09\u0b0b\u0f0b\u0b0b\u0706\u070c\u0808\u0a0b\u090b\u0a07\u0b0a\u0505\u0a05\u0f0a\u0a0b\u0b07\u0907\u0a09\u0d09\u0909\u0a06\u0a0c\u0a09\u0a05\u0a0a\u0909\u090b\u0b0a\u090c\u0c0a\u0b0b", 5);
			}
			++this.pendingTasks;
			try {
				RecordStore store = RecordStore.openRecordStore("PSAD", false);
				this.storeOpened = true;
				try {
					store.closeRecordStore();
				} catch(RecordStoreException e) {
				}
			} catch(RecordStoreException e) {
				this.storeOpened = false;
			}
			if(this.storeOpened) {
				try {
					this.loadRecord("PSAD");
				} catch(RecordStoreException e) {
					this.storeOpened = false;
				}
			}
			++this.pendingTasks;
			this.initTables();
			++this.pendingTasks;
			this.postEvent(19, new Integer(0));
			this.postEvent(1, null);
			// Event loop
			while(true) {
				int type;
				Object data;
				int eventState;
				synchronized(this.queueLock) {
					if(this.eventQueueTypes.size() == 0) {
						this.queueLock.wait();
					}
					type = ((Integer)this.eventQueueTypes.firstElement()).intValue();
					this.eventQueueTypes.removeElementAt(0);
					data = this.eventQueueData.firstElement();
					this.eventQueueData.removeElementAt(0);
					eventState = ((Integer)this.eventQueueStates.firstElement()).intValue();
					this.eventQueueStates.removeElementAt(0);
				}
				// an event that fails is dropped, the loop goes on
				try {
				switch(type) {
				case 1:
					this.update();
					break;
				case 2: {
					int[] keyData = (int[])data;
					int action = keyData[0];
					int key = keyData[1];
					if(this.state == eventState) {
						GameCanvasView view = this.canvas;
						boolean pass = true;
						Dialog transition;
						if((transition = view.currentTransition) != null) {
							pass = transition.handleKey(action, key);
						}
						GameScreenBase screen = view.activeScreen;
						if(pass && screen != null) {
							screen.handleKey(action, key);
						}
					}
					break;
				}
				case 3: {
					int[] pointer = (int[])data;
					if(this.state == eventState) {
						GameCanvasView view = this.canvas;
						int action = pointer[0];
						int x = pointer[1];
						int y = pointer[2];
						boolean pass = true;
						Dialog transition;
						if((transition = view.currentTransition) != null) {
							pass = transition.handlePointer(action, x - transition.offsetX, y - transition.offsetY);
						}
						GameScreenBase screen = view.activeScreen;
						if(pass && screen != null) {
							screen.handlePointer(action, x - screen.offsetX, y - screen.offsetY);
						}
					}
					break;
				}
				case 10:
					if(!this.prepareExit((Thread)data) && data != null) {
						break;
					}
					this.notifyDestroyed();
					return;
				case 11:
					this.changeScene(((Integer)data).intValue());
					break;
				case 12: {
					String[] sms = (String[])data;
					this.startSms(sms[0], sms[1], sms[2], sms[3]);
					break;
				}
				case 13: {
					boolean sent;
					if((sent = ((Boolean)data).booleanValue())) {
						if(this.canvas.isTransitioning()) {
							this.canvas.setTransition(null);
						}
						this.currentDialog = null;
						if(this.hasRetry) {
							this.notifyScene(this.retryIndex, sent);
						} else {
							this.notifySmsClosed();
						}
						break;
					}
					int kind;
					String text;
					if(this.hasRetry) {
						kind = 3;
						text = "It did not work, try again?";
					} else {
						kind = 1;
						text = this.smsNote;
					}
					this.currentDialog = Dialog.newDialog(this.canvas, kind, text, Dialog.yesNoLabels);
					this.canvas.setTransition(this.currentDialog);
					break;
				}
				case 14: {
					Object[] request = (Object[])data;
					this.startRequest((String)request[0], (String)request[1], (byte[])request[2], (String)request[3]);
					break;
				}
				case 15:
					if(data != null) {
						if(this.canvas.isTransitioning()) {
							this.canvas.setTransition(null);
						}
						this.currentDialog = null;
						this.notifyRequestClosed();
					} else {
						this.currentDialog = Dialog.newDialog(this.canvas, 2, this.requestError, Dialog.yesNoLabels);
						this.canvas.setTransition(this.currentDialog);
					}
					break;
				case 16: {
					Command command = (Command)((Object[])data)[0];
					GameScreenBase screen;
					if((screen = this.canvas.activeScreen) != null) {
						screen.handleCommand(command);
					}
					break;
				}
				case 17: {
					GameCanvasView view = this.canvas;
					boolean pass = true;
					Dialog transition;
					if((transition = view.currentTransition) != null) {
						pass = !transition.onMessage(data);
					}
					GameScreenBase screen = view.activeScreen;
					if(pass && screen != null) {
						screen.onMessage(data);
					}
					break;
				}
				case 18: {
					boolean handled;
					if(this.currentDialog != null) {
						handled = true;
						this.canvas.setTransition(null);
						switch(this.currentDialog.kind) {
						case 1:
							if(this.currentDialog.getSelected() == 0) {
								this.startSms(this.smsTitle, this.smsNumber, this.smsText, this.smsNote);
							} else {
								this.smsNote = null;
								this.smsText = null;
								this.smsNumber = null;
								this.smsTitle = null;
								this.notifySmsClosed();
							}
							break;
						case 2:
							if(this.currentDialog.getSelected() == 0) {
								String url = this.requestUrl;
								this.requestUrl = null;
								this.startRequest(this.requestTitle, url, this.requestBody, this.requestError);
							} else {
								this.requestError = null;
								this.requestUrl = null;
								this.requestTitle = null;
								this.requestBody = null;
								this.notifyRequestClosed();
							}
							break;
						case 3:
							if(this.currentDialog.getSelected() == 0) {
								this.hasRetry = false;
								this.selectLevel(this.retryIndex);
							} else {
								this.smsNote = null;
								this.smsText = null;
								this.smsNumber = null;
								this.smsTitle = null;
								this.notifyScene(this.retryIndex, false);
							}
							break;
						default:
							break;
						}
						this.currentDialog = null;
					} else if(this.exitDialog != null) {
						handled = true;
						this.canvas.setTransition(null);
						this.exitDialog = null;
						this.notifyDestroyed();
					} else {
						handled = false;
					}
					if(!handled) {
						GameScreenBase screen;
						if((screen = this.canvas.activeScreen) != null) {
							screen.onResult(data);
						}
					}
					break;
				}
				case 19: {
					if(data instanceof Integer) {
						switch(((Integer)data).intValue()) {
						case 0: {
							new Thread(new TickLoop(this)).start();
							this.world = new ControlHandler(this);
							ControlHandler handler;
							(handler = this.world).dirty = true;
							handler.source.startGame();
							this.pendingTasks = 0;
							break;
						}
						case 1: {
							GameCanvasView view;
							if((view = this.canvas).state != 3) {
								if(view.activeScreen != null && !view.activeScreen.isActive()) {
									view.dirty = true;
									view.activeScreen.start();
								} else {
									view.dirty = false;
								}
								view.requestState(3);
							}
							break;
						}
						case 2:
							this.canvas.stopGame();
							break;
						default:
							break;
						}
						break;
					}
					Object[] result = (Object[])data;
					int index = ((Integer)result[0]).intValue();
					boolean success = ((Boolean)result[2]).booleanValue();
					this.canvas.stopGame();
					if(success) {
						this.currentDialog = null;
						this.notifyScene(index, true);
						break;
					}
					this.canvas.setTransition(this.currentDialog = Dialog.newDialog(this.canvas, 3, "It did not work, try again?", Dialog.yesNoLabels));
					break;
				}
				default:
					break;
				}
				} catch(RuntimeException e) {
				}
			}
		} catch(Exception e) {
		}
	}

	public final void changeScene(int scene) {
		this.canvas.paused = true;
		this.canvas.cancelKeyRepeat();
		GameScreenBase previous = this.canvas.activeScreen;
		GameCanvasView view;
		(view = this.canvas).requestState(0);
		view.animStartTime = view.controller.getPlayTime() + 500L;
		view.activeScreen = null;
		if(previous != null) {
			previous.release();
		}
		Object[] result;
		this.state = ((Integer)(result = this.createScreen(this.releaseCaches(scene)))[1]).intValue();
		GameCanvasView target = this.canvas;
		GameScreenBase next = (GameScreenBase)result[0];
		if(target.currentTransition != null) {
			target.transitionStarted = target.activeScreen == next;
		}
		target.activeScreen = next;
		target.activeScreen.active = false;
		target.requestState(1);
		this.canvas.paused = false;
	}

	public int releaseCaches(int scene) {
		switch(this.state) {
		case 2:
			this.fadeImage = null;
			this.fadePixels = null;
			System.gc();
			break;
		default:
			break;
		}
		return scene;
	}
	public Object[] createScreen(int scene) {
		return new Object[]{null, new Integer(scene)};
	}
	private void startRequest(String title, String url, byte[] body, String error) {
		synchronized(this.httpLock) {
			this.requestTitle = title;
			if(title != null) {
				this.canvas.setTransition(Dialog.newMessage(this.canvas, title));
			}
			this.requestUrl = url;
			this.requestBody = body;
			this.requestError = error;
			this.canvas.cancelKeyRepeat();
			(new Thread(this)).start();
		}
	}
	private void notifyRequestClosed() {
		if(this.canvas.activeScreen != null) {
			GameScreenBase.onRequestClosed();
		}
	}
	private void startSms(String title, String number, String text, String note) {
		synchronized(this.smsLock) {
			this.smsTitle = title;
			if(title != null) {
				this.canvas.setTransition(Dialog.newMessage(this.canvas, title));
			}
			this.smsNumber = number;
			this.smsText = text;
			this.smsNote = note;
			this.canvas.cancelKeyRepeat();
			(new Thread(this)).start();
		}
	}
	private void notifySmsClosed() {
		if(this.canvas.activeScreen != null) {
			GameScreenBase.onSmsClosed();
		}
	}
	private void notifyScene(int index, boolean success) {
		this.hasRetry = false;
		GameScreenBase screen;
		if((screen = this.canvas.activeScreen) != null) {
			screen.onAction(index, success);
		}
	}
	public final void postKey(int action, int key) {
		int mapped = this.mapKey(key);
		if(action == 0) {
			this.keyPressState = this.state;
		}
		this.enqueue(2, new int[]{action, mapped}, this.keyPressState);
	}

	public final void postPointer(int action, int x, int y) {
		if(action == 0) {
			this.pointerPressState = this.state;
		}
		this.enqueue(3, new int[]{action, x, y}, this.pointerPressState);
	}

	public final void postEvent(int type, Object data) {
		this.enqueue(type, data, this.state);
	}

	private void enqueue(int type, Object data, int eventState) {
		synchronized(this.queueLock) {
			this.eventQueueTypes.addElement(new Integer(type));
			this.eventQueueData.addElement(data);
			this.eventQueueStates.addElement(new Integer(eventState));
			this.queueLock.notifyAll();
		}
		Thread.yield();
	}

	public boolean openStore() {
		this.recoveryRequested = true;
		if(this.storeOpened) {
			return true;
		} else {
			this.storeOpened = true;
			this.sessionSeed = random.nextLong();
			this.sessionTime = System.currentTimeMillis();
			return this.initStore();
		}
	}

	public final void handleStoreError(RecordStoreException error) {
		try {
			RecordStore.deleteRecordStore("PSAD");
		} catch(RecordStoreException ignored) {
		}
		if(this.exitDialog == null) {
			this.canvas.setTransition(this.exitDialog = Dialog.newDialog(this.canvas, Integer.MAX_VALUE, error instanceof RecordStoreFullException ? "Memory full :( We cannot save the data and the application will not work, free some memory and restart" : "We cannot save the data, try reinstalling the application and restart", new String[]{"Close"}));
		}
	}
	public final void selectLevel(int index) {
		this.hasRetry = true;
		this.retryIndex = index;
		ControlHandler handler = this.world;
		int retryLevel = this.getRetryLevel(index);
		MenuItem item = null;
		String name = Integer.toString(retryLevel);
		if(handler.cachedItems != null) {
			int count = handler.cachedItems.length;

			for(int i = 0; i < count; ++i) {
				if(handler.cachedItems[i].getName().equals(name)) {
					item = handler.cachedItems[i];
					break;
				}
			}
		}
		if(item != null) {
			handler.mode = index;
			handler.pendingCode = retryLevel;
			handler.pendingState = 0;
			handler.source.selectItem(item);
		}
	}
	public abstract int getRetryLevel(int index);
	// Record layout: [0] version, [1..4] length, [5..7] checksum, [8..23] key, [24..] encrypted payload
	private static byte[] encrypt(ByteArrayOutputStream stream) {
		while(stream.size() - 24 < 8 || (stream.size() - 24 & 3) != 0) {
			stream.write(random.nextInt(256));
		}

		byte[] data = stream.toByteArray();
		try {
			stream.close();
		} catch(IOException e) {
		}

		int length = data.length;

		for(int i = 1; i < 5; ++i) {
			data[i] = (byte)(255 & length);
			length >>>= 8;
		}

		int[] key = new int[4];

		for(int i = 0; i < 4; ++i) {
			key[i] = random.nextInt();
		}

		int word = 0;
		int offset = 8;

		while(word < 4) {
			int b = 0;
			int value = key[word];

			while(b < 4) {
				data[offset + b] = (byte)(255 & value);
				++b;
				value >>>= 8;
			}

			++word;
			offset += 4;
		}

		xteaCrypt(true, data, key);
		checksum(false, data, data);
		return data;
	}
	public static void writeRecord(String name, byte[][] records) throws RecordStoreException {
		RecordStore store = null;

		try {
			store = RecordStore.openRecordStore(name, true);

			if(store.getNumRecords() <= 0) {
				store.addRecord(records[0], 0, records[0] == null?0:records[0].length);
			}
		} finally {
			if(store != null) {
				try {
					store.closeRecordStore();
				} catch(RecordStoreException e) {
				}
			}

		}

	}
	private static byte[] readRecord(String name) throws RecordStoreException {
		RecordStore store = null;

		try {
			try {
				store = RecordStore.openRecordStore(name, false);
			} catch(RecordStoreFullException e) {
			}

			byte[] record;
			return (record = store.getRecord(1)) == null?new byte[0]:record;
		} finally {
			if(store != null) {
				try {
					store.closeRecordStore();
				} catch(RecordStoreException e) {
				}
			}

		}

	}
	public void initRecord(String name) throws RecordStoreException {
		if(name.equals("PSAD")) {
			writeRecord(name, new byte[1][]);
		}

	}
	public final void saveRecord(String name) throws RecordStoreException {
		ByteArrayOutputStream stream;
		(stream = new ByteArrayOutputStream()).write(1);

		for(int i = 1; i < 24; ++i) {
			stream.write(0);
		}

		this.writeHeader(name, 1, stream);
		byte[] data = encrypt(stream);
		RecordStore store = null;

		try {
			(store = RecordStore.openRecordStore(name, false)).setRecord(1, data, 0, data == null?0:data.length);
		} finally {
			if(store != null) {
				try {
					store.closeRecordStore();
				} catch(RecordStoreException e) {
				}
			}

		}

	}
	public void writeHeader(String name, int version, ByteArrayOutputStream stream) {
		if(name.equals("PSAD") && version == 1) {
			stream.write(1);
			writeLong(stream, this.sessionSeed, 8);
			writeLong(stream, this.sessionTime, 8);
			writeLong(stream, 0L, 8);
			writeLong(stream, 0L, 8);
			writeString(stream, "");
			writeLong(stream, 0L, 4);
		}

	}
	public final void loadRecord(String name) throws RecordStoreException {
		byte[] data;
		try {
			data = readRecord(name);
		} catch(RecordStoreNotFoundException e) {
			this.readHeader(name, 1, null);
			return;
		}
		ByteArrayInputStream stream;
		if(data.length > 0) {
			ByteArrayInputStream input = new ByteArrayInputStream(data);
			if(1 != (byte)input.read()) {
				stream = null;
			} else if(data.length != readLong(input, 4)) {
				stream = null;
			} else if(!checksum(true, data, data)) {
				stream = null;
			} else {
				input.read();
				input.read();
				input.read();
				int[] key = new int[4];

				for(int i = 0; i < 4; ++i) {
					key[i] = (int)readLong(input, 4);
				}

				// decrypts in place, the stream reads the same buffer
				xteaCrypt(false, data, key);
				stream = input;
			}
		} else {
			stream = emptyStream;
		}
		this.readHeader(name, 1, stream == null?emptyStream:stream);
	}

	public void readHeader(String name, int version, ByteArrayInputStream stream) throws RecordStoreException {
		if(name.equals("PSAD") && version == 1) {
			if(null == stream || stream == emptyStream) {
				throw new RecordStoreException();
			}

			stream.read();
			this.sessionSeed = readLong(stream, 8);
			this.sessionTime = readLong(stream, 8);
			readLong(stream, 8);
			readLong(stream, 8);
			readString(stream);
			int count = (int)readLong(stream, 4);

			for(int i = 0; i < count; ++i) {
				readString(stream);
				readLong(stream, 8);
			}
		}

	}

	private boolean initStore() {
		try {
			this.initRecord("PSAD");
			this.saveRecord("PSAD");
			return true;
		} catch(RecordStoreException e) {
			this.handleStoreError(e);
			return false;
		}
	}
	// Block cipher over the 32-bit little-endian words from offset 24 on
	private static void xteaCrypt(boolean encrypt, byte[] data, int[] key) {
		int last = (data.length - 24 >> 2) - 1;
		int lastOffset = 24 + (last << 2);
		int z = 255 & data[lastOffset] | (255 & data[lastOffset + 1]) << 8 | (255 & data[lastOffset + 2]) << 16 | (255 & data[lastOffset + 3]) << 24;
		int y = 255 & data[24] | (255 & data[25]) << 8 | (255 & data[26]) << 16 | (255 & data[27]) << 24;
		int rounds = 6 + 52 / (last + 1);
		if(encrypt) {
			int sum = 0;
			while(rounds-- > 0) {
				int e = (sum -= 1640531527) >>> 2 & 3;
				int p;
				for(p = 0; p < last; ++p) {
					int nextOffset = 24 + (p + 1 << 2);
					int next = 255 & data[nextOffset] | (255 & data[nextOffset + 1]) << 8 | (255 & data[nextOffset + 2]) << 16 | (255 & data[nextOffset + 3]) << 24;
					int offset = 24 + (p << 2);
					z = (255 & data[offset] | (255 & data[offset + 1]) << 8 | (255 & data[offset + 2]) << 16 | (255 & data[offset + 3]) << 24)
							+ ((z >>> 5 ^ next << 2) + (next >>> 3 ^ z << 4) ^ (sum ^ next) + (key[p & 3 ^ e] ^ z));
					data[offset] = (byte)(255 & z);
					data[offset + 1] = (byte)(255 & z >>> 8);
					data[offset + 2] = (byte)(255 & z >>> 16);
					data[offset + 3] = (byte)(255 & z >>> 24);
				}

				int first = 255 & data[24] | (255 & data[25]) << 8 | (255 & data[26]) << 16 | (255 & data[27]) << 24;
				int offset = 24 + (last << 2);
				z = (255 & data[offset] | (255 & data[offset + 1]) << 8 | (255 & data[offset + 2]) << 16 | (255 & data[offset + 3]) << 24)
						+ ((z >>> 5 ^ first << 2) + (first >>> 3 ^ z << 4) ^ (sum ^ first) + (key[p & 3 ^ e] ^ z));
				data[offset] = (byte)(255 & z);
				data[offset + 1] = (byte)(255 & z >>> 8);
				data[offset + 2] = (byte)(255 & z >>> 16);
				data[offset + 3] = (byte)(255 & z >>> 24);
			}
		} else {
			for(int sum = rounds * -1640531527; sum != 0; sum -= -1640531527) {
				int e = sum >>> 2 & 3;
				int p;
				for(p = last; p > 0; --p) {
					int prevOffset = 24 + (p - 1 << 2);
					int prev = 255 & data[prevOffset] | (255 & data[prevOffset + 1]) << 8 | (255 & data[prevOffset + 2]) << 16 | (255 & data[prevOffset + 3]) << 24;
					int offset = 24 + (p << 2);
					y = (255 & data[offset] | (255 & data[offset + 1]) << 8 | (255 & data[offset + 2]) << 16 | (255 & data[offset + 3]) << 24)
							- ((prev >>> 5 ^ y << 2) + (y >>> 3 ^ prev << 4) ^ (sum ^ y) + (key[p & 3 ^ e] ^ prev));
					data[offset] = (byte)(255 & y);
					data[offset + 1] = (byte)(255 & y >>> 8);
					data[offset + 2] = (byte)(255 & y >>> 16);
					data[offset + 3] = (byte)(255 & y >>> 24);
				}

				int prevOffset = 24 + (last << 2);
				int prev = 255 & data[prevOffset] | (255 & data[prevOffset + 1]) << 8 | (255 & data[prevOffset + 2]) << 16 | (255 & data[prevOffset + 3]) << 24;
				y = (255 & data[24] | (255 & data[25]) << 8 | (255 & data[26]) << 16 | (255 & data[27]) << 24)
						- ((prev >>> 5 ^ y << 2) + (y >>> 3 ^ prev << 4) ^ (sum ^ y) + (key[p & 3 ^ e] ^ prev));
				data[24] = (byte)(255 & y);
				data[25] = (byte)(255 & y >>> 8);
				data[26] = (byte)(255 & y >>> 16);
				data[27] = (byte)(255 & y >>> 24);
			}
		}

	}
	// Verifies (verify == true) or writes the checksum kept in bytes 5..7 of the header
	private static boolean checksum(boolean verify, byte[] data, byte[] header) {
		int modulus;
		if(verify) {
			modulus = 255 & header[5];
		} else {
			modulus = 255 - random.nextInt(32);
		}

		int sumA = 0;
		int sumB = 0;

		for(int i = 8; i < data.length; ++i) {
			sumA = (sumA + (255 & data[i])) % modulus;
			sumB = (sumB + sumA) % modulus;
		}

		if(verify) {
			if(header[6] == (byte)(255 & sumA) && header[7] == (byte)(255 & sumB)) {
				return true;
			} else {
				return false;
			}
		} else {
			header[5] = (byte)modulus;
			header[6] = (byte)(255 & sumA);
			header[7] = (byte)(255 & sumB);
			return true;
		}
	}

	// Maps number keys to game actions, then adjusts the directions for the screen rotation
	public final int mapKey(int key) {
		switch(key) {
		case 49:
			key = -6;
			break;
		case 50:
			key = -1;
			break;
		case 51:
			key = -7;
			break;
		case 52:
			key = -3;
			break;
		case 53:
			key = -5;
			break;
		case 54:
			key = -4;
			break;
		case 56:
			key = -2;
		}

		switch(this.canvas.rotation) {
		case 5:
			switch(key) {
			case -4:
				key = -1;
				break;
			case -3:
				key = -2;
				break;
			case -2:
				key = -4;
				break;
			case -1:
				key = -3;
			}
			break;
		case 6:
			switch(key) {
			case -4:
				key = -2;
				break;
			case -3:
				key = -1;
				break;
			case -2:
				key = -3;
				break;
			case -1:
				key = -4;
			}
		}

		return key;
	}
    
	public static final long currentTime() {
		return System.currentTimeMillis();
	}
	public final long getPlayTime() {
		return this.pauseStart == 0L?System.currentTimeMillis() - this.pausedDuration:this.pauseStart - this.pausedDuration;
	}
	public static final void padNumber(StringBuffer buffer, int value, int digits) {
		int start = buffer.length();
		buffer.append(value);

		while(buffer.length() < start + digits) {
			buffer.insert(start, '0');
		}

	}
	private static String decodeUtf8(byte[] bytes) {
		try {
			return new String(bytes, "UTF-8").trim();
		} catch(UnsupportedEncodingException e) {
			return (new String(bytes)).trim();
		}
	}
	private static byte[] encodeUtf8(String str) {
		if(str == null) {
			return new byte[0];
		} else {
			try {
				return str.getBytes("UTF-8");
			} catch(UnsupportedEncodingException e) {
				return str.getBytes();
			}
		}
	}

	public static final void writeLong(ByteArrayOutputStream stream, long value, int size) {
		for(int i = 0; i < size; ++i) {
			stream.write((byte)(value & 255L));
			value >>= 8L;
		}

	}

	public static final void writeString(ByteArrayOutputStream stream, String str) {
		byte[] bytes;
		writeLong(stream, (bytes = encodeUtf8(str)).length, 4);
		if(bytes.length > 0) {
			try {
				stream.write(bytes);
			} catch(IOException e) {
			}
		}

	}
	public static final long readLong(ByteArrayInputStream stream, int size) {
		int offset = 0;

		while(true) {
			int read;
			if((read = stream.read(readBuffer, offset, size - offset)) > 0) {
				offset += read;
			}

			if(offset >= size || read == -1) {
				long value = 0L;

				for(offset = 0; offset < size; ++offset) {
					value += (long)(255 & readBuffer[offset]) << (offset << 3);
				}

				return value;
			}
		}
	}
	public static final String readString(ByteArrayInputStream stream) {
		int length;
		if((length = (int)readLong(stream, 4)) == 0) {
			return "";
		} else {
			int offset = 0;
			byte[] bytes = new byte[length];
			if(length > 0) {
				while(true) {
					int read;
					if((read = stream.read(bytes, offset, length - offset)) > 0) {
						offset += read;
					}

					if(offset >= length || read == -1) {
						break;
					}
				}
			}

			return decodeUtf8(bytes);
		}
	}
	public static final Image loadImage(String name) {
		try {
			return Image.createImage("/" + name + ".png");
		} catch(Exception e) {
			return Image.createImage(1, 1);
		}
	}

	public static final Image tryLoadImage(String name) {
		try {
			return Image.createImage("/" + name + ".png");
		} catch(Exception e) {
			return null;
		}
	}

	// Cuts a frame image into 9 parts: mirrored corners, stretched edges and a filled center
	public static final Image[] makeNinePatch(Image source) {
		Image[] parts = new Image[9];
		int width = source.getWidth();
		int height = source.getHeight();
		int corner;
		int edge = (corner = width - 2) << 1;
		int[] pixels = new int[width * height];
		source.getRGB(pixels, 0, width, 0, 0, width, height);
		int[] cornerPixels = new int[corner * corner];
		int rowStart = 0;
		int target = 0;
		for(int row = 0; row < corner; row++, rowStart += width) {
			int src = rowStart;
			for(int col = 0; col < corner; col++, src++, target++) {
				cornerPixels[target] = pixels[src];
			}
		}
		parts[0] = Image.createRGBImage(cornerPixels, corner, corner, true);

		rowStart = 0;
		for(int row = 0; row < corner; row++, rowStart += corner) {
			int left = rowStart;
			int right = rowStart + corner - 1;
			int half = corner / 2;
			for(int i = 0; i < half; i++, left++, right--) {
				int swap = cornerPixels[left];
				cornerPixels[left] = cornerPixels[right];
				cornerPixels[right] = swap;
			}
		}
		parts[2] = Image.createRGBImage(cornerPixels, corner, corner, true);

		int[] rowBuffer = new int[edge];
		int top = 0;
		int bottom = cornerPixels.length - corner;
		for(int i = 0; i < corner / 2; i++, top += corner, bottom -= corner) {
			System.arraycopy(cornerPixels, top, rowBuffer, 0, corner);
			System.arraycopy(cornerPixels, bottom, cornerPixels, top, corner);
			System.arraycopy(rowBuffer, 0, cornerPixels, bottom, corner);
		}
		parts[8] = Image.createRGBImage(cornerPixels, corner, corner, true);

		rowStart = 0;
		for(int row = 0; row < corner; row++, rowStart += corner) {
			int left = rowStart;
			int right = rowStart + corner - 1;
			int half = corner / 2;
			for(int i = 0; i < half; i++, left++, right--) {
				int swap = cornerPixels[left];
				cornerPixels[left] = cornerPixels[right];
				cornerPixels[right] = swap;
			}
		}
		parts[6] = Image.createRGBImage(cornerPixels, corner, corner, true);

		int[] edgePixels = new int[edge * corner];
		int src = corner;
		target = 0;
		for(int row = 0; row < corner; row++, src += width, target += edge) {
			int color = pixels[src];
			int dst = target;
			for(int i = 0; i < edge; i++, dst++) {
				edgePixels[dst] = color;
			}
		}
		parts[1] = Image.createRGBImage(edgePixels, edge, corner, true);

		top = 0;
		bottom = edgePixels.length - edge;
		for(int i = 0; i < corner / 2; i++, top += edge, bottom -= edge) {
			System.arraycopy(edgePixels, top, rowBuffer, 0, edge);
			System.arraycopy(edgePixels, bottom, edgePixels, top, edge);
			System.arraycopy(rowBuffer, 0, edgePixels, bottom, edge);
		}
		parts[7] = Image.createRGBImage(edgePixels, edge, corner, true);

		src = corner;
		target = 0;
		for(int row = 0; row < corner; row++, src += width, target++) {
			int color = pixels[src];
			int dst = target;
			for(int i = 0; i < edge; i++, dst += corner) {
				edgePixels[dst] = color;
			}
		}
		parts[3] = Image.createRGBImage(edgePixels, corner, edge, true);

		rowStart = 0;
		for(int row = 0; row < edge; row++, rowStart += corner) {
			int left = rowStart;
			int right = rowStart + corner - 1;
			int half = corner / 2;
			for(int i = 0; i < half; i++, left++, right--) {
				int swap = edgePixels[left];
				edgePixels[left] = edgePixels[right];
				edgePixels[right] = swap;
			}
		}
		parts[5] = Image.createRGBImage(edgePixels, corner, edge, true);

		int fill = pixels[corner + 1];
		int[] centerPixels = new int[edge * edge];
		for(int i = 0; i < edge; ++i) {
			centerPixels[i] = fill;
		}
		int offset = edge;
		for(int row = 1; row < edge; row++, offset += edge) {
			System.arraycopy(centerPixels, 0, centerPixels, offset, edge);
		}
		parts[4] = Image.createRGBImage(centerPixels, edge, edge, true);
		return parts;
	}
	public static int[][] createColorBuffers() {
		int[] color = new int[128];
		for(int i = 0; i < 128; ++i) color[i] = 0x33FFFFFF;
		int[] darkColor = new int[64];
		int[] lightColor = new int[64];
		for(int j = 0; j < 64; ++j) {
			darkColor[j] = 0x77FFFFFF;
			lightColor[j] = 0xCCFFFFFF;
		}

		return new int[][]{color, darkColor, lightColor};
	}
	public static void drawScrollBar(Graphics g, int total, int height, int offset, int x, int[][] buffers, int style) {
		int thumbSize;
		int thumbPos;
		if(total == 0) {
			thumbSize = height;
			thumbPos = 0;
		} else {
			thumbSize = 1 + height * height / total;
			thumbPos = height * offset / total;
		}

		if(thumbSize > height) {
			thumbSize = height;
		}

		if(offset == height - total) {
			thumbPos = height - thumbSize;
		}

		if(thumbSize <= 0) {
			thumbSize = 1;
		}

		if(buffers[0] != null) {
			g.setClip(x, 0, 4, height);

			for(int y = 0; y < height; y += 32) {
				WidgetRow.drawPixels(g, buffers[0], 0, 4, x, y, 4, 32, true);
			}
		}

		int barX = x + 1;
		g.setClip(barX, thumbPos + 1, 2, thumbSize - 2);
		int y;
		int end = (y = thumbPos + 1) + thumbSize - 1;

		for(; y < end; y += 32) {
			WidgetRow.drawPixels(g, buffers[style], 0, 2, barX, y, 2, 32, true);
		}

	}
    
	public static void drawScrollTrack(Graphics g, int total, int height, int offset) {
		int thumbSize;
		int thumbPos;
		if(total == 0) {
			thumbSize = height;
			thumbPos = 0;
		} else {
			thumbSize = 1 + height * height / total;
			thumbPos = height * offset / total;
		}

		if(thumbSize > height) {
			thumbSize = height;
		}

		if(offset == height - total) {
			thumbPos = height - thumbSize;
		}

		if(thumbSize <= 0) {
			thumbSize = 1;
		}

		g.setColor(-11184811);
		g.fillRect(237, 70, 2, height);
		g.setColor(15658734);
		g.fillRect(237, 70 + thumbPos, 2, thumbSize);
	}
	public static final Image recolorImage(Image source, int hue, int saturation, int brightness) {
		boolean fullBrightness = saturation == 0 && brightness == 100;
		boolean noBrightness = saturation == 0 && brightness == 0;
		int width = source.getWidth();
		int height = source.getHeight();
		int count;
		int[] pixels = new int[count = width * height];
		source.getRGB(pixels, 0, width, 0, 0, width, height);

		for(int i = 0; i < count; ++i) {
			int pixel = pixels[i];
			int blue = pixel & 255;
			int green = (pixel >>> 8) & 255;
			int red = (pixel >>> 16) & 255;
			int alpha = pixel >>> 24;
			int max = red > green?red:green;
			if(blue > max) {
				max = blue;
			}

			int min = red < green?red:green;
			if(blue < min) {
				min = blue;
			}

			int delta = max - min;
			int h = 0;
			int value = max * 100;
			if((max != 0?delta * 255 * 100 / max:0) != 0) {
				if(max == red) {
					h = (green - blue) * 100 / delta;
				} else if(max == green) {
					h = 200 + (blue - red) * 100 / delta;
				} else if(max == blue) {
					h = 400 + (red - green) * 100 / delta;
				}
			} else {
				h = -1;
			}

			int degrees;
			if((degrees = h * 60) < 0) {
				degrees += 36000;
			} else if(degrees > 36000) {
				degrees -= 36000;
			}

			int pixelHue = degrees / 100;
			int v = value / 255;
			if(fullBrightness) {
				pixels[i] = hsvToArgb(hue, 0, v, alpha);
			} else if(noBrightness) {
				pixels[i] = hsvToArgb(pixelHue, 0, v * brightness / 100, alpha);
			} else {
				pixels[i] = hsvToArgb(hue, saturation, v * brightness / 100, alpha);
			}
		}

		return Image.createRGBImage(pixels, width, height, true);
	}
	private static int hsvToArgb(int h, int s, int v, int alpha) {
		if(s > 100) {
			s = 100;
		} else if(s < 0) {
			s = 0;
		}

		if(v > 100) {
			v = 100;
		} else if(v < 0) {
			v = 0;
		}

		if(v == 0) {
			return alpha << 24;
		} else if(s == 0) {
			v = v * 255 / 100;
			return alpha << 24 | v << 16 | v << 8 | v;
		} else {
			int sector = h / 60;
			h = h * 100 / 60 - sector * 100;
			int p = v * (100 - s);
			int q = v * (100 - s * h / 100);
			int t = v * (100 - s * (100 - h) / 100);
			int red;
			int green;
			int blue;
			switch(sector) {
			case 0:
				red = v * 255 / 100;
				green = t * 255 / 10000;
				blue = p * 255 / 10000;
				break;
			case 1:
				red = q * 255 / 10000;
				green = v * 255 / 100;
				blue = p * 255 / 10000;
				break;
			case 2:
				red = p * 255 / 10000;
				green = v * 255 / 100;
				blue = t * 255 / 10000;
				break;
			case 3:
				red = p * 255 / 10000;
				green = q * 255 / 10000;
				blue = v * 255 / 100;
				break;
			case 4:
				red = t * 255 / 10000;
				green = p * 255 / 10000;
				blue = v * 255 / 100;
				break;
			case 5:
				red = v * 255 / 100;
				green = p * 255 / 10000;
				blue = q * 255 / 10000;
				break;
			case 6:
				red = v * 255 / 100;
				green = t * 255 / 10000;
				blue = p * 255 / 10000;
				break;
			default:
				red = v * 255 / 100;
				green = p * 255 / 10000;
				blue = q * 255 / 10000;
			}

			return alpha << 24 | red << 16 | green << 8 | blue;
		}
	}
	public static final int[] rgbToHsv(int color) {
		int blue = color & 255;
		int green = (color >>> 8) & 255;
		int red = (color >>> 16) & 255;
		int alpha = color >>> 24;
		int max = red > green?red:green;
		if(blue > max) {
			max = blue;
		}

		int min = red < green?red:green;
		if(blue < min) {
			min = blue;
		}

		int delta = max - min;
		int h = 0;
		int value = max * 100;
		int saturation;
		if((saturation = max != 0?delta * 255 * 100 / max:0) != 0) {
			if(max == red) {
				h = (green - blue) * 100 / delta;
			} else if(max == green) {
				h = 200 + (blue - red) * 100 / delta;
			} else if(max == blue) {
				h = 400 + (red - green) * 100 / delta;
			}
		} else {
			h = -1;
		}

		int degrees;
		if((degrees = h * 60) < 0) {
			degrees += 36000;
		} else if(degrees > 36000) {
			degrees -= 36000;
		}

		return new int[]{degrees / 100, saturation / 255, value / 255, alpha};
	}

	public static final int randomInt(int bound) {
		return random.nextInt(bound);
	}

	// Fixed-point (x1024) easing tables: quartic ease-in-out and quadratic ease-in
	public void initTables() {
		this.easeInOutTable = new int[256];
		int last = this.easeInOutTable.length - 1;

		for(int i = 0; i <= last; ++i) {
			float t;
			float value;
			if((t = (float)i / last * 2.0F) < 1.0F) {
				value = 0.5F * t * t * t * t;
			} else {
				float u = t - 2.0F;
				value = -0.5F * (u * u * u * u - 2.0F);
			}

			this.easeInOutTable[i] = (int)(value * 1024.0F);
		}

		this.easeInTable = new int[32];
		last = this.easeInTable.length - 1;

		for(int i = 0; i <= last; ++i) {
			float t = (float)i / last;
			this.easeInTable[i] = (int)(t * t * 1024.0F);
		}

		Dialog.blinkCurve = this.easeInTable;
		this.fadeCurve = this.easeInOutTable;
	}
}
