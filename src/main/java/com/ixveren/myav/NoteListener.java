/*
 * Turns a "do_action" broadcast into a command for one configured device and sends it, with the
 * device tables and flags held in static MyAV fields. onReceive picks a product index, handles
 * input cycling and the all-power buttons, and looks the button up in MyAV.avrbuttons. sendcode
 * then sends the code by infrared, HTTP, UDP or the open TCP socket in MyAV.sox. connectsocket
 * opens that socket, sends the init codes and starts the reader; a failed socket write closes the
 * socket and reconnects when column 34 is "1". Text for the watch goes out through wearReply, one
 * reply after another.
 */
package com.ixveren.myav;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.ConsumerIrManager;

import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class NoteListener extends BroadcastReceiver {

	/**
	 * Set on each onReceive and read by irdasend and kitkatirsend to get system services, so those
	 * two work only after a broadcast has arrived.
	 */
	private Context mContext;
	/** The send thread that sendcode started last. */
	private Thread lastSend;
	/** Replies to the watch go out one after another, in the order they were made. */
	private static final ExecutorService wearReplies = Executors.newSingleThreadExecutor();

	@Override
	public void onReceive(Context context, Intent intent) {
		mContext = context;

		// A missing extra leaves buttonid null and the broadcast does nothing; 999 marks "no
		// product" for every index below.
		String buttonid = intent.getStringExtra("do_action");

		System.out.println("Action=" + buttonid + " MyAV");

		if (buttonid != null) {

			// The current layout is the default target; volume and mute go to the TV product, and
			// the AVR wins when both are set, e.g. tvprod=2, avrprod=5 gives tn=5.
			int tn = MyAV.layout;

			if (buttonid.equals("VOLUP") || buttonid.equals("VOLDOWN") || buttonid.equals("MUTE")) {
				if (MyAV.tvprod != 999)
					tn = MyAV.tvprod;
				if (MyAV.avrprod != 999)// is avr
					tn = MyAV.avrprod;
			}

			if (buttonid.equals("MYAVCLOSE")) {
				tn = 999;
				// System.exit ends the process, so nothing after it runs.
				System.exit(0);
			}

			if (tn != 999) {
				int i = 0;
				int butnum = 9999;
				String code = null;
				// INPUTTOGGLE moves to the next code in avrinputs row 1 and ?CURRENTINPUT resends
				// the current one; without an AVR, the current code is read from
				// productsPICKED[layout][2].
				if (buttonid.equals("INPUTTOGGLE") || buttonid.equals("?CURRENTINPUT")) {
					String avrinputCODE;
					if (MyAV.avrprod != 999) {
						tn = MyAV.avrprod;
						// An empty stored input code falls back to the first entry of row 1.
						if (MyAV.avrinputCODE != null && MyAV.avrinputCODE.equals("") && MyAV.avrinputs != null) {
							MyAV.avrinputCODE = MyAV.avrinputs[1][0];
						}
						System.out.println("currentinput==" + MyAV.avrinputCODE);
						avrinputCODE = MyAV.avrinputCODE;
					} else {
						avrinputCODE = MyAV.productsPICKED[MyAV.layout][2];
					}
					if (avrinputCODE != null && MyAV.avrinputs != null) {
						// Index of the first null among the first 35 slots of row 1; it stays 0
						// when none of them is null.
						int avrinslength = 0;// locate end of inputs array
						System.out.println("avrinputCODE==" + avrinputCODE);
						for (i = 0; i < 35; i++) {
							if (MyAV.avrinputs[1][i] == null) {
								avrinslength = i;
								break;
							}
						}
						i = 0;
						while (i < 35 && MyAV.avrinputs[1][i] != null) {
							// Matches the current code or the placeholder "NOAVR-" plus layout.
							// With row 1 = [A, B, C, null] and current B, i=1 and nexti=2 gives C;
							// with current C, nexti=3 reaches the length 3 and wraps to A.
							if (MyAV.avrinputs[1][i].equals(avrinputCODE) || MyAV.avrinputs[1][i].equals("NOAVR-" + MyAV.layout)) {
								int nexti = i + 1;
								if (nexti >= avrinslength)// past the last input, wrap around
									nexti = 0;
								if (buttonid.equals("?CURRENTINPUT"))
									nexti = i;

								// The input code becomes both the new current input and the button
								// id that the lookup below searches for.
								buttonid = MyAV.avrinputs[1][nexti];
								MyAV.avrinputCODE = buttonid;

								// The input name from row 0 goes to the watch only for an IR
								// receiver with a watch node set.
								if (MyAV.avrprod != 999 && MyAV.productsPICKED[MyAV.avrprod][3].equals("IR") && MyAV.wearNodeId != null) {
									wearReply("50028%@      " + MyAV.avrinputs[0][nexti], context);
								}

								System.out.println("T buttonid==" + buttonid + " nexti==" + nexti + " avrinputs.length=" + avrinslength);
								if (buttonid != null) {
									buttonid = buttonid.replace("[", "");
									buttonid = buttonid.replace("]", "");
									if (buttonid.equals("AVHOME")) {
										wearReply("50028%@     AVR HOME    ", context);
									}
									// Row 6 holds the layout to switch to and row 2 the input
									// name; the watch gets "----name----" followed by column 33 of
									// the new layout.
									if (MyAV.avrinputs[2][nexti] != null && MyAV.avrinputs[6][nexti] != null) {
										MyAV.layout = Integer.parseInt(MyAV.avrinputs[6][nexti]);
										String inputname;
										if (MyAV.avrprod == 999) {
											inputname = MyAV.productsPICKED[MyAV.layout][2];
											wearReply("50028%@      " + inputname, context);
										} else {
											inputname = MyAV.avrinputs[2][nexti];
										}
										wearReply("----" + inputname + "----" + MyAV.productsPICKED[MyAV.layout][33], context);
										System.out.println("T inputname=" + inputname + " buttonid==" + buttonid + " nexti==" + nexti + " layout==" + MyAV.layout
												+ " " + MyAV.productsPICKED[MyAV.layout][33]);
									}
								}
								break;
							}
							i++;
						}
					}
				}
				// Power-all sends Wake-on-LAN, then IR power codes, then every product's power
				// buttons, and returns without the single-button lookup.
				if (buttonid.equals("ALLPOWEROFF") || buttonid.equals("ALLPOWERON")) {
					if (buttonid.equals("ALLPOWERON") && MyAV.WOLon) {
						for (int ir = 0; ir < MyAV.PFuuids.size(); ir++) {
							String wolon = MyAV.PFwols.get(ir);
							if (wolon != null) {
								String profnum;
								String isconnected;
								boolean thisProfile = true;
								profnum = MyAV.PFprofilenumbers.get(ir);
								isconnected = MyAV.PFisConnected.get(ir);
								// A profile matches by text prefix, so currentProfile 1 matches
								// "1" and "12"; a null profile number counts as a match.
								// Wake-on-LAN goes only to entries with no connection state.
								if (profnum != null)
									if (!profnum.startsWith(MyAV.currentProfile + ""))
										thisProfile = false;
								if (thisProfile)
									if (isconnected == null)
										MyAV.sendwol(wolon, 7, null);
							}
						}
					}

					if (buttonid.equals("ALLPOWERON") && MyAV.irfound == 2)// infrared
					{
						if (MyAV.IRon) {
							for (int ir = 0; ir < MyAV.PFuuids.size(); ir++) {
								String irPowerOn = MyAV.PFIRpowerons.get(ir);
								if (irPowerOn != null) {
									String profnum;
									boolean thisProfile = true;
									profnum = MyAV.PFprofilenumbers.get(ir);
									if (profnum != null)
										if (!profnum.startsWith(MyAV.currentProfile + ""))
											thisProfile = false;
									if (thisProfile) {
										// IR entries are "--"-separated: part 1 is the repeat
										// count, part 2 the delay in ms, part 3 the pronto code;
										// both senders run when both flags are set.
										String[] irParts = irPowerOn.split("--");
										if (MyAV.irdaonboard) {
											irdasend(Integer.parseInt(irParts[1]), Integer.parseInt(irParts[2]), irParts[3]);
										}
										if (MyAV.kitkatIR) {
											kitkatirsend(Integer.parseInt(irParts[1]), Integer.parseInt(irParts[2]), irParts[3]);
										}
									}

								}
							}
						}
					}
					// Products 0 to 19 are scanned in order, stopping at the first product with no
					// first label; within a product the scan stops at the first null label. Each
					// code is wrapped in prefix column 5 and suffix column 6.
					for (int pt = 0; pt < 20; pt++) {
						if (MyAV.avrbuttons[pt][2][0] != null) {
							for (int ij = 0; ij < 400; ij++) {
								if (MyAV.avrbuttons[pt][2][ij] != null) {
									if (buttonid.equals("ALLPOWEROFF")) {
										if (MyAV.avrbuttons[pt][2][ij].equals("PWOFF") || MyAV.avrbuttons[pt][2][ij].equals("CECTVPWOFF") || MyAV.avrbuttons[pt][2][ij].equals("CECBDPWOFF")) {
											sendcode(MyAV.productsPICKED[pt][5] + MyAV.avrbuttons[pt][0][ij] + MyAV.productsPICKED[pt][6], pt, MyAV.avrbuttons[pt][0][ij], ij);
											try {
												// Power-off codes get a 250 ms gap after each send;
												// CEC power-on codes wait 250 ms before theirs.
												Thread.sleep(250);
											} catch (InterruptedException e) {
												e.printStackTrace();
											}
										}
									}
									if (buttonid.equals("ALLPOWERON")) {
										if (MyAV.avrbuttons[pt][2][ij].equals("PWON")) {
											sendcode(MyAV.productsPICKED[pt][5] + MyAV.avrbuttons[pt][0][ij] + MyAV.productsPICKED[pt][6], pt, MyAV.avrbuttons[pt][0][ij], ij);
										}
										if (MyAV.avrbuttons[pt][2][ij].equals("CECTVPWON") || MyAV.avrbuttons[pt][2][ij].equals("CECBDPWON")) {
											try {
												Thread.sleep(250);
											} catch (InterruptedException e) {
												e.printStackTrace();
											}
											sendcode(MyAV.productsPICKED[pt][5] + MyAV.avrbuttons[pt][0][ij] + MyAV.productsPICKED[pt][6], pt, MyAV.avrbuttons[pt][0][ij], ij);
										}
									}

								} else
									break;
							}
						} else
							break;
					}
					return;
				}
				if (tn != 999) {
					// Finds the first label equal to buttonid or "TV" plus buttonid, stopping at
					// the first null; butnum stays 9999 when nothing matches.
					for (i = 0; i < 400; i++) {
						if (MyAV.avrbuttons[tn][2][i] != null) {
							if (MyAV.avrbuttons[tn][2][i].equals(buttonid) || MyAV.avrbuttons[tn][2][i].equals("TV" + buttonid)) {
								code = MyAV.avrbuttons[tn][0][i];
								// A toggle button lists its states joined by "%@", and row 9 keeps
								// the last state sent. For "ON%@OFF": no state sends ON, ON sends
								// OFF, and OFF, being last, wraps to ON.
								if (code.contains("%@")) {
									String togglestat = MyAV.avrbuttons[tn][9][i];
									String[] bits = code.split("%@");
									if (togglestat == null || togglestat.length() == 0) {
										code = bits[0];
										MyAV.avrbuttons[tn][9][i] = code;
									} else {
										int max = bits.length;
										for (int i1 = 0; i1 < max; i1++) {
											if (bits[i1].equals(togglestat)) {
												if (i1 == max - 1) {
													code = bits[0];
													MyAV.avrbuttons[tn][9][i] = code;
												} else {
													code = bits[i1 + 1];
													MyAV.avrbuttons[tn][9][i] = code;
												}
											}
										}
									}
									// Text inside "${...}$" is display text: it goes to
									// tempdisplay with a timestamp and is cut out of the code.
									if (code.contains("${")) {
										MyAV.tempdisplay = MyAV.regEX("((?<=\\$\\{).*(?=\\}\\$))", code);
										code = code.replace("${" + MyAV.tempdisplay + "}$", "");
										MyAV.lasttempdis = new Date().getTime();
									}
									System.out.println("IS TOGGLE==" + code);
								}
								butnum = i;
								break;
							}
						} else
							break;
					}
				} else
					code = null;

				if (code != null)
					sendcode(MyAV.productsPICKED[tn][5] + code + MyAV.productsPICKED[tn][6], tn, code, butnum);
			}
		}

	}

	/**
	 * codeR is the wrapped code, rawcode the bare one, and butnum the button index or 9999 for
	 * none. sendingcode stays true until the send finishes, on this thread or on the send thread.
	 * Nothing is sent when trialversion is 999 or tn is 999.
	 */
	public void sendcode(String codeR, int tn, String rawcode, final int butnum) {
		System.out.println("code==" + codeR + " tn==" + tn);
		MyAV.sendingcode = true;
		if (codeR != null && MyAV.trialversion != 999)
		if (tn != 999) {
			// Plain IR is sent on the caller's thread when button row 5 is set and not "0"; every
			// other case runs on a new thread.
			if (MyAV.irfound == 2 && codeR.contains("IR--") && butnum < 998 && MyAV.avrbuttons[tn][5][butnum] != null && !MyAV.avrbuttons[tn][5][butnum].equals("0")) {
				// easy infrared
				String[] irParts = rawcode.split("--");
				if (MyAV.irdaonboard) {
					irdasend(Integer.parseInt(irParts[1]), Integer.parseInt(irParts[2]), irParts[3]);
				}
				if (MyAV.kitkatIR) {
					kitkatirsend(Integer.parseInt(irParts[1]), Integer.parseInt(irParts[2]), irParts[3]);
				}
			} else {
				lastSend = new Thread() {
					public void run() {
						// Codes joined by ",@" are split from rawcode and each part is sent
						// through sendcode again. A part sent on the caller's thread leaves
						// lastSend unchanged, so the join is skipped when lastSend is still this
						// thread.
						if (codeR.contains(",@")) {
							String[] codeParts = rawcode.split(",@");
							for (int i = 0; i < codeParts.length; i++) {

								sendcode(MyAV.productsPICKED[tn][5] + codeParts[i] + MyAV.productsPICKED[tn][6], tn, codeParts[i], butnum);
								// Each part waits for the one before it, so the parts go out in order.
								Thread part = lastSend;
								if (part != this)
									try {
										part.join();
									} catch (InterruptedException e) {
										e.printStackTrace();
									}

							}
						} else if (codeR.contains("IR--") && MyAV.irfound == 2) {
							// easy infrared
							String[] irParts = rawcode.split("--");
							if (MyAV.irdaonboard) {
								irdasend(Integer.parseInt(irParts[1]), Integer.parseInt(irParts[2]), irParts[3]);
							}
							if (MyAV.kitkatIR) {
								kitkatirsend(Integer.parseInt(irParts[1]), Integer.parseInt(irParts[2]), irParts[3]);
							}
						} else {
							System.out.println("tn===" + tn);
							// Column 4 is the port or URL path with "<code>" filled in, and column
							// 16 holds the product headers.
							String portEntry = MyAV.productsPICKED[tn][4];
							if (portEntry != null)
								portEntry = portEntry.replace("<code>", codeR);
							String productHeaders = MyAV.productsPICKED[tn][16];
							if (productHeaders != null)
								productHeaders = MyAV.StringtoChar(productHeaders, tn);
							String buttonHeaders = null;

							// Button headers that start with ">" are a UDP port entry instead;
							// they replace portEntry and drop both header sets, so the UDP branch
							// below is taken.
							if (butnum != 9999) {
								buttonHeaders = MyAV.avrbuttons[tn][10][butnum];
								if (buttonHeaders != null) {
									if (buttonHeaders.startsWith(">")) {
										portEntry = buttonHeaders;
										buttonHeaders = null;
										productHeaders = null;
									}
								}
							}
							try {
								String buffer;
								// A prefix containing "b64l" converts the whole code, and a "RAW:"
								// code converts only its bare part.
								if (MyAV.productsPICKED[tn][5] != null && MyAV.productsPICKED[tn][5].contains("b64l"))
									buffer = MyAV.StringtoChar(codeR, tn);
								else
									buffer = codeR;
								if (rawcode != null)
									if (rawcode.startsWith("RAW:"))
										buffer = MyAV.StringtoChar(rawcode.replace("RAW:", ""), tn);
								// With button headers the send is HTTP. "<controlip>" and "<port>"
								// are filled in, "----" splits the address from the body, and
								// "<uuid>" comes from column 23. Row 4 gives the poll value.
								if (butnum != 9999 && buttonHeaders != null) {
									buffer = MyAV.StringtoChar(rawcode, tn);
									int poll = 0;
									if (MyAV.avrbuttons[tn][4][butnum] != null)
										poll = Integer.parseInt(MyAV.avrbuttons[tn][4][butnum]);
									String headers = MyAV.StringtoChar(buttonHeaders, tn);
									buffer = buffer.replace("<controlip>", MyAV.productsPICKED[tn][3]);
									buffer = buffer.replace("<port>", portEntry);
									if (buffer.contains("----")) {
										String[] bits = buffer.split("----");
										String address;
										address = bits[0];
										if (MyAV.productsPICKED[tn][23] != null)
										if (address != null)
											address = address.replace("<uuid>", MyAV.productsPICKED[tn][23]);
										MyAV.httpsend("http://" + address, bits[1], headers, tn, poll, null);
									} else
										MyAV.httpsend("http://" + buffer, "", headers, tn, poll, null);
								} else {
									// For an AVR whose column 26 is not "1", column 28 holds
									// "from!to" pairs joined by "%@". For example "A!B%@C!D" turns
									// every A into B and then every C into D. "@Z@" is removed in
									// both cases.
									if (MyAV.productsPICKED[tn][2].equals("AVR") && MyAV.productsPICKED[tn][26] != null && !MyAV.productsPICKED[tn][26].equals("1")
											&& MyAV.productsPICKED[tn][28] != null) {
										String[] parts = MyAV.productsPICKED[tn][28].split("%@");
										for (int i = 0; i < parts.length; i++) {
											String[] bits = parts[i].split("!");
											buffer = buffer.replace(bits[0], bits[1]);
										}
										buffer = buffer.replace("@Z@", "");
									} else
										buffer = buffer.replace("@Z@", "");

									if (buffer.contains("<initcon>")) {
										buffer = buffer.replace("<initcon>", "");
										// Column 10 is "delay----code", as connectsocket reads it; the code alone is sent.
										String initcode = MyAV.productsPICKED[tn][10].replaceFirst("^\\d*----", "");
										sendcode(initcode, tn, initcode, 9999);
										try {
											Thread.sleep(250);
										} catch (InterruptedException e) {
											e.printStackTrace();
										}
									}
									// Checked in this order: "<wol>" wakes the column-31 address,
									// product headers longer than one character mean HTTP, a ">"
									// port entry means UDP, and anything else goes to the socket.
									if (buffer.contains("<wol>")) {
										MyAV.sendwol(MyAV.productsPICKED[tn][31], 7, null);
									} else if (productHeaders != null && rawcode != null && productHeaders.length() > 1) {
										buffer = buffer.replace("<code>", rawcode);
										productHeaders = productHeaders.replace("<code>", rawcode);
										int poll = 0;
										if (butnum != 9999)
											if (MyAV.avrbuttons[tn][4][butnum] != null)
												poll = Integer.parseInt(MyAV.avrbuttons[tn][4][butnum]);
										String port = MyAV.productsPICKED[tn][4];
										if (MyAV.productsPICKED[tn][23] != null)
											port = port.replace("<uuid>", MyAV.productsPICKED[tn][23]);
										port = port.replace("<code>", buffer);
										// A "<get>" marker in the port or the code reads the URL
										// with httpread instead of calling httpsend.
										if (port.contains("<get>") || buffer.contains("<get>")) {
											if (buffer.contains("<get>"))
												new httpread().execute("http://" + rawcode.replace("<get>", "").replace("<controlip>", MyAV.productsPICKED[tn][3]), tn + "", "");
											else
												new httpread().execute("http://" + MyAV.productsPICKED[tn][3] + port.replace("<get>", ""), tn + "", "");
										} else {
											MyAV.httpsend("http://" + MyAV.productsPICKED[tn][3] + port, buffer, productHeaders, tn, poll, null);
										}
									} else if (portEntry != null && portEntry.startsWith(">")) {
										buffer = MyAV.StringtoChar(buffer, tn);
										// For example, ">9090" sends to port 9090; ISO-8859-1
										// turns each char into one byte.
										int destPort = Integer.parseInt(portEntry.replace(">", ""));
										// One send at a time holds the fixed local port, and a failed send
										// still frees it.
										synchronized (NoteListener.class) {
										DatagramSocket udpsock = new DatagramSocket(38999);
										try {
										InetAddress iAddr = InetAddress.getByName(MyAV.productsPICKED[tn][3]);
										byte[] bytes = buffer.getBytes("ISO-8859-1");
										DatagramPacket dp = new DatagramPacket(bytes, bytes.length, iAddr, destPort);
										udpsock.send(dp);
										} finally {
										udpsock.close();
										}
										}
									} else {
										// The marker becomes one char whose value is the buffer
										// length minus 23, counted with the marker still in, e.g.
										// length 40 gives char 17.
										if (buffer.contains("<onklen>"))
											buffer = buffer.replace("<onklen>", "" + ((char) (buffer.length() - 23)));

										// With no socket open, nothing is sent. write alone does
										// not flush an auto-flush PrintWriter; checkError flushes
										// it and then reports whether any error has occurred.
										if (MyAV.sox[tn] != null) {
											PrintWriter out = new PrintWriter(MyAV.sox[tn].getOutputStream(), true);
											out.flush();
											out.write(buffer);
											if (out.checkError()) {
												MyAV.sockerr++;
												if (MyAV.sockerr > 5 && MyAV.lastversion == 0) {
													MyAV.sockerr = 0;
												}
												MyAV.sox[tn].close();
												// connectsocket sets column 34 to "0" while it
												// connects, so a second failure meanwhile starts no
												// second connection.
												if (MyAV.productsPICKED[tn][34].equals("1"))
													connectsocket(tn);
											}

										}
									}
								}
							} catch (UnknownHostException e) {
								e.printStackTrace();
							} catch (IOException e) {
								try {
									if (MyAV.sox[tn] != null)
										MyAV.sox[tn].close();
								} catch (IOException e1) {
									e1.printStackTrace();
								}
								if ("1".equals(MyAV.productsPICKED[tn][34]))
									connectsocket(tn);

								e.printStackTrace();
							}
						}
						MyAV.sendingcode = false;
					}
				};
				lastSend.start();
				// The thread clears sendingcode when it is done.
				return;
			}

		}
		MyAV.sendingcode = false;
	}

	/**
	 * Column 34 is "0" while connecting and "1" afterwards, whether or not the connect worked;
	 * startui is 9 during the attempt and 11 after it. The host is column 3 and the port column 4.
	 */
	protected void connectsocket(final int tn) {
		StringsAndThings.startui = 9;
		System.out.println("ConnectSocket" + tn);
		MyAV.productsPICKED[tn][34] = "0";

		new Thread() {
			public void run() {
				try {
					MyAV.sox[tn] = new Socket(MyAV.productsPICKED[tn][3], Integer.parseInt(MyAV.productsPICKED[tn][4]));

					MyAV.sox[tn].setKeepAlive(true);

				} catch (Exception e) {
					e.printStackTrace();
					// Nothing to talk to: no init codes, no reader, and not marked connected. The
					// next failed send may try again.
					StringsAndThings.startui = 11;
					MyAV.productsPICKED[tn][34] = "1";
					return;
				}

				// Column 10 is "delay----code". For "500----PW?%@MV?" it waits 500 ms, then sends
				// PW? and MV? with prefix and suffix and 10 ms apart; a single code is sent as is,
				// with no prefix or suffix.
				if (MyAV.productsPICKED[tn][10] != null && MyAV.productsPICKED[tn][10].length() > 0) {
					String[] initParts = MyAV.productsPICKED[tn][10].split("----");
					int delayTime = Integer.parseInt(initParts[0]);
					if (delayTime > 0) {
						try {
							Thread.sleep(delayTime);
						} catch (InterruptedException e1) {
							e1.printStackTrace();
						}
					}
					if (initParts[1].contains("%@")) {
						String[] parts = initParts[1].split("%@");
						int max = parts.length;
						String postfix = MyAV.productsPICKED[tn][6];
						for (int i = 0; i < max; i++) {

							sendcode(MyAV.productsPICKED[tn][5] + parts[i] + postfix, tn, parts[i], 9999);
							try {
								Thread.sleep(10);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}

						}
						MyAV.questions[tn][0][11] = "1";
					} else {
						MyAV.questions[tn][0][11] = "1";
						sendcode(initParts[1], tn, initParts[1], 9999);
					}

				}

				MyAV.questions[tn][0][11] = "1";
				try {
					Thread.sleep(150);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
				// The reader starts 150 ms after the init codes, and the product is marked
				// connected only after that.
				MyAV.SockReader(tn);
				StringsAndThings.startui = 11;
				MyAV.productsPICKED[tn][34] = "1";
			}
		}.start();

	}

	/**
	 * Looks up the "irda" system service and calls its write_irsend(String) by reflection with the
	 * pronto code converted by prontohex2dec, sleeping delay ms after each of reps sends. Without
	 * that service, or without that method, nothing is sent.
	 */
	public void irdasend(int reps, int delay, String ircode) {
		Object irdaService = mContext.getSystemService("irda");
		Method irWrite = null;
		if (irdaService != null) {
			Class serviceClass = irdaService.getClass();
			Class[] paramTypes = { String.class };
			try {
				irWrite = serviceClass.getMethod("write_irsend", paramTypes);
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
				return;
			}

			String idata = MyAV.prontohex2dec(ircode);

			Object[] paramValues = { idata };
			try {
				for (int pp = 0; pp < reps; pp++) {
					irWrite.invoke(irdaService, paramValues);

					try {
						Thread.sleep(delay);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Converts the pronto code to numbers, with nums[1] used as the carrier frequency and the
	 * numbers from index 4 on as the pattern. Each pattern value is scaled by kkirratio and raised
	 * to at least 1. A non-zero nums[0] is kept in front, so for 10 numbers the pattern has 6
	 * entries, or 7 with nums[0] first. A null result sends nothing.
	 */
	public void kitkatirsend(int reps, int delay, String ircode) {
		ConsumerIrManager kkIR = (ConsumerIrManager) this.mContext.getSystemService(Context.CONSUMER_IR_SERVICE);
		int[] nums = MyAV.KKprontohex2dec(ircode);
		if (nums != null) {
			int diff = 4;
			if (nums[0] != 0)
				diff = 3;
			int[] pattern = new int[nums.length - diff];
			if (nums[0] != 0)
				pattern[0] = nums[0];
			for (int pp = 4; pp < nums.length; pp++) {
				int thisnum = (int) (nums[pp] * MyAV.kkirratio);
				if (thisnum < 1)
					thisnum = 1;
				pattern[pp - diff] = thisnum;
			}
			for (int pp = 0; pp < reps; pp++) {
				kkIR.transmit(nums[1], pattern);
				try {
					Thread.sleep(delay);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * The executor calls the thread's run on its single worker, so replies go one at a time in
	 * order. When no reply was stamped in the last 300 ms, it stamps the time and waits 300 ms
	 * first. The message then reaches the wearReply service as "do_action".
	 */
	private void wearReply(final String message, final Context context) {
		Thread delayedReply = new Thread() {
			public void run() {
				if (MyAV.lastwrtime < new Date().getTime() - 300) {
					MyAV.lastwrtime = new Date().getTime();
					try {
						Thread.sleep(300);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				Intent sendIntent = new Intent(context, wearReply.class);
				sendIntent.putExtra("do_action", message);
				context.startService(sendIntent);
			}
		};
		wearReplies.execute(delayedReply);
	}
}
