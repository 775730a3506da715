/*
 * Runs the app's screen state machine and keeps its configuration, user identity and update
 * requests in step. At start it loads settings from record-store slots or, the first time, from a
 * bundled encrypted config; loadData parses XML parts and writes each part back to its slot.
 * goToState saves the previous and target state and step, and applyState runs hide, leave and show
 * actions through runAction, either inline or on a new thread that first waits for the last
 * worker. Steps send update requests with openRequest. onResponse parses the answer and chooses
 * the next step, while commandAction and notifyListeners turn commands and SMS progress into
 * transitions.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

/**
 * One object takes the network, state, event, thread and command callbacks, so screens, server
 * answers and SMS progress all read and change the same fields below.
 */
final class AppController2 implements ResponseListener, StateListener, EventListener, Runnable, CommandListener {

    /**
     * Encoding that loadData uses to decode config and answer bytes; when it is null, the platform
     * default encoding is used instead.
     */
    private String charset;
    /**
     * Request mode set when step 21 is shown: 2 when the login form was confirmed, otherwise 1.
     * buildRequestParams, the path handling in loadData and onResponse all branch on it.
     */
    private int mode;
    /**
     * Value that getState reports. It starts as the settings store size and is reset to 0, in
     * memory and in the store, when a path sequence contains M6 or when step 27 runs.
     */
    private int counter;
    /**
     * Set only while parsing in mode 2, from the path sequence; onResponse then goes to step 36
     * when it is true and to step 37 otherwise.
     */
    private boolean useAltPath;
    /**
     * True once the login form has passed its checks. Step 21 reads it to choose mode 2; showing
     * state 2 or 4 clears it, and so does cancelling the form.
     */
    private boolean keysEntered;
    /**
     * XmlVariable entries read from rmslist. Each entry names a set of user record stores that
     * loadFromStore and saveToStore visit in order.
     */
    private Vector groups;
    /**
     * Message lines for the current language, filled by loadStrings. runAction reads them at fixed
     * indexes, so a translation with too few lines makes those reads throw.
     */
    String[] messages;
    /**
     * Language codes from the translation element, paired by index with translations and
     * recommendTexts. Their order follows Hashtable enumeration, not the order in the document.
     */
    String[] languageCodes;
    String tqpJoinWeight;
    /**
     * The text "true" or "false" taken from the login form's choice. It is sent as tqpsubscribe
     * and becomes subscribed only after a successful login.
     */
    private String subscribeFlag;
    /**
     * Kind picked in the step 30 list, kept so that step 31 can list its sections when it has more
     * than one.
     */
    private Kind selectedKind;
    /**
     * Timestamp one above the stored one, set by buildRequestParams when a different user logs in.
     * onResponse writes it to settings only after a successful answer.
     */
    private String newTimestamp;
    /**
     * Values from the settings element, keyed by tag name. usid and uuid are removed after
     * parsing, and the rest is written back by buildSettingsXml.
     */
    private Hashtable settings;
    private String[] translations;
    /**
     * Codes behind the rows of the kind list built in step 30, in row order, so a selected index
     * maps straight to a kind code.
     */
    private String[] kindCodes;
    /**
     * Section ids behind the rows of the step 31 list, in row order.
     */
    private String[] sectionIds;
    /**
     * Recommend text for each entry of languageCodes; an entry is null where recommendcontent has
     * no lang for that code.
     */
    private String[] recommendTexts;
    /**
     * userId, uuid, tqpLog, tqpPassword, nick and subscribed together form the user record that
     * buildUserXml writes and readUserData reads.
     */
    private String userId;
    private String nick;
    private String uuid;
    private String tqpLog;
    private String tqpPassword;
    private boolean subscribed;
    /**
     * Entries from the login form. onResponse copies them into tqpLog and tqpPassword after a
     * successful mode 2 answer, and showing step 34 clears them.
     */
    private String user;
    private String pass;
    /**
     * Slot 0 is left empty because buildSettingsXml pairs entry n+1 with language id n+1, so
     * language ids start at 1.
     */
    private final String[] facebookTextsDefault = new String[] {
      "",
      "Visit Orbit Play Facebook page to get our latest news, updates and offers.",
      "Besuche Orbit Play bei Facebook, um Informationen über neue Spiele und Updates zu bekommen.", 
      "Visita Orbit Play sul portale Facebook per ottenere informazioni sui nuovi giochi e sugli aggiornamenti.", 
      "Visita Orbit Play en el portal de Facebook para obtener informaciones sobre nuevos juegos y actualizaciones.",
      "قم بزيارة صفحة Orbit Play على الفيس بوك للحصول على معلومات عن الالعاب الجديدة والتحديثات.",
      "Visitez Orbit Play sur le portail Facebook pour obtenir plus d'informations à propos de nouveaux jeux et de leurs mises à jour.",
      "Bezoek Orbit Play op Facebook om meer informaties te krijgen omtrent nieuwe spelen en nieuwe updates.",
      "Visite Orbit Play no Facebook para obter mais informações sobre novos jogos e atualizações.",
      "Câu trả lời của Orbit Play có trong mạng Facebook, để mà nhận được thông tin về đề tài các trò chơi mới và sự làm mới khác.",
      "Kunjungi halaman Facebook Orbit Play untuk mendapatkan kabar terbaru, pembaruan,dan penawaran kami.",
      "Lawati halaman Orbit Play Facebook untuk mendapatkan berita, kemas kin i dan tawaran terkini kami.",
      "เยี่ยมชมหน้า Orbit Play Facebook เพื่อรับข่าวล่าสุด อีพเดตและข้อเสนอต่างๆของเรา",
      "Посети Orbit Play на портале Facebook, чтобы получить информации по новым играм а также актуализации.",
      "Odwiedź Orbit Play na portalu Facbook aby uzyskać informacje na temat nowych gier oraz aktualizacji."
    };

    /**
     * Same layout as facebookTextsDefault: one text per language id from 1 upward, with entry 0
     * unused.
     */
    private final String[] joinTextsDefault = new String[] {
      "",
      "Join Orbit Play community (register or login) and benefit as our official user.",
      "Werde Mitglied im Netzwerk Orbit Play (Registrieren oder Einloggen), um alle Vorteile des Services zu nutzen.",
      "Unisciti alla comunità Orbit Play (registrati o effettua il login) per godere dei massimi vantaggi.",
      "Unete a la comunidad Orbit Play (regístrate o entra) para aprovechar el servicio al máximo.",
      "انضم الى مجتمع Orbit Play (قم بالتسجيل أو تسجيل الدخول) من أجل الاستفادة القصوى من هذه الخدمة.",
      "Connectez-vous au réseau social de Orbit Play (inscrivez-vous ou identifiez-vous) pour profiter au maximum de ce service.",
      "Word  lid van de Orbit-Play- gemeenschap (log in of schrijf je in) om  maximaal gebruik te kunnen maken van onze diensten.",
      "Participe na comunidade Orbit Play (registe-se ou inicie a sessão) para aproveitar o serviço no máximo.",
      " Bạn hãy nối với mạng xã hội Orbit Play (hãy đăng ký hay là hãy nhập mạng) để thoải mái vui chơi có lợi nhuận cao nhất từ dịch vụ này",
      "Bergabunglah dengan komunitas Orbit Play (dengan cara mendaftar maupun masuk) dan dapatkan manfaat sebagai pengguna resmi kami.",
      "Sertai komuniti Orbit Play (daftar atau log masuk) dan terima manfaat sebagai pengguna rasmi kami.",
      "เข้าร่วมชุมชน Orbit Play  (ลงทะเบียนหรือล็อกอิน) และรับผลประโยชน์ในฐานะผู้ใช้งานอย่างเป็นทางการของเรา",
      "Присоединись к обществу Orbit Play (зарегистрируйся или логируйся) чтобы получать максимальные пользы по услуге.",
      "Przyłącz się do społeczności Orbit Play (zarejestruj lub zaloguj) aby czerpać z usługi maksymalne korzyści."
    };

    /**
     * Arrays that buildSettingsXml writes out. The constructor points them at the defaults, and a
     * null array leaves its element out of the output.
     */
    String[] facebookTexts;
    String[] joinTexts;
    /**
     * Attributes of fbcontent. readSettings resets each one to null before reading, and a null
     * value is appended to the settings XML as the text null.
     */
    private String fbName;
    String fbWeight;
    String fbUrl;

    /**
     * Thread that last ran applyState through run(). goToState and run wait on it so that a new
     * transition does not overlap one that is still being drawn.
     */
    private Thread worker;
    private Thread nextWorker;
    /**
     * Transition that a runAction step asks for while applyState is running. applyState starts it,
     * with drawing, only after it has committed the current target.
     */
    private boolean hasPending;
    private int pendingState;
    private int pendingStep;

    /**
     * Holds the shared state, screens and stores, all reached through static MainController
     * accessors that take it as their argument.
     */
    private final MainController owner;

    /**
     * Handles commands from the lists and forms that runAction puts on screen, chosen by the
     * current state and sub-state. Null arguments and commands that fit no case are ignored.
     */
    public final void commandAction(final Command command, final Displayable displayable) {
        if (command == null || displayable == null) {
            return;
        }

        switch (MainController.getState(owner)) {
            case 2: {
                switch (MainController.getSubState(owner)) {
                    case 30: {
                        if (command.equals(List.SELECT_COMMAND)) {
                            final List list = (List) displayable;
                            if (list != null) {
                                // kindCodes runs parallel to the rows of the list built in step
                                // 30, so the selected index gives the kind code to look up.
                                selectedKind = (Kind) MainController.getGameData(owner).getKinds().get(
                                                                                                       kindCodes[list.getSelectedIndex()]);
                                // A kind with several sections needs the section list of step 31.
                                // With exactly one section that section is chosen at once; with
                                // none, nextElement would throw.
                                if (selectedKind.sections.size() > 1) {
                                    goToState(MainController.getState(owner), 31, false);
                                } else {
                                    final Enumeration sections = selectedKind.sections.elements();
                                    final Section plan = (Section) sections.nextElement();
                                    MainController.getGameData(owner).selectPlan(selectedKind, plan);
                                    // Restores the screen saved by step 30, then moves on: fresh
                                    // data goes to 23, an earlier successful update goes to 21,
                                    // and anything else goes to 32.
                                    Display.getDisplay(MainController.getMidlet(owner)).setCurrent(MainController.getPreviousScreen(owner));
                                    if (MainController.isUpdated(owner)) {
                                        goToState(MainController.getState(owner), 23, true);
                                    } else if (MainController.isUpdatedBefore(owner)) {
                                        goToState(MainController.getState(owner), 21, true);
                                    } else {
                                        goToState(MainController.getState(owner), 32, true);
                                    }
                                }
                            }
                        }
                        return;
                    }
                    case 31: {
                        if (command.equals(List.SELECT_COMMAND)) {
                            final List list = (List) displayable;
                            if (list != null) {
                                // sectionIds was filled by step 31 in list order, so the selected
                                // index gives the section id.
                                MainController.getGameData(owner).selectPlan(selectedKind, selectedKind.getSection(sectionIds[list.getSelectedIndex()]));
                                Display.getDisplay(MainController.getMidlet(owner)).setCurrent(MainController.getPreviousScreen(owner));
                                if (MainController.isUpdated(owner)) {
                                    goToState(MainController.getState(owner), 23, true);
                                } else if (MainController.isUpdatedBefore(owner)) {
                                    goToState(MainController.getState(owner), 21, true);
                                } else {
                                    goToState(MainController.getState(owner), 32, true);
                                }
                            }
                            return;
                        } else if (command.getCommandType() == Command.CANCEL) {
                            goToState(MainController.getState(owner), 30, false);
                            return;
                        }
                        break;
                    }
                    case 34: {
                        switch (command.getCommandType()) {
                            case Command.CANCEL: {
                                // Cancel drops the login attempt, so step 21 falls back to mode 1.
                                keysEntered = false;

                                if (MainController.isUpdated(owner)) {
                                    MainController.getNavigator(owner).goToState(MainController.getState(owner),
                                                                                 23, true);
                                } else if (MainController.isUpdatedBefore(owner)) {
                                    MainController.getNavigator(owner).goToState(MainController.getState(owner),
                                                                                 21, true);
                                } else {
                                    MainController.getNavigator(owner).goToState(MainController.getState(owner),
                                                                                 32, true);
                                }
                                break;
                            }
                            case Command.OK: {
                                // The settings form holds the user at index 0, the password at 1
                                // and the subscribe choice at 2; the casts depend on that order.
                                user = ((TextField) MainController.getSettingsForm(owner).get(0)).getString();
                                pass = ((TextField) MainController.getSettingsForm(owner).get(1)).getString();
                                subscribeFlag = String.valueOf(((ChoiceGroup) MainController.getSettingsForm(owner).get(2)).isSelected(0));
                                // A blank user name does nothing and leaves the form on screen. An
                                // invalid e-mail and an empty password both show the same warning,
                                // messages[65], which stays until dismissed and then returns to
                                // the form.
                                if (user != null) {
                                    if (user.trim().length() > 0) {
                                        if (!MainController.isValidEmail(user)) {
                                            final Displayable source = Display.getDisplay(
                                                                                          MainController.getMidlet(owner)).getCurrent();
                                            final Alert alert = new Alert(null, messages[65], null, AlertType.WARNING);
                                            alert.setTimeout(Alert.FOREVER);
                                            Display.getDisplay(MainController.getMidlet(owner)).setCurrent(alert, source);
                                        } else if (!MainController.isNotEmpty(pass)) {
                                            final Displayable source = Display.getDisplay(
                                                                                          MainController.getMidlet(owner)).getCurrent();
                                            final Alert alert = new Alert(null, messages[65], null, AlertType.WARNING);
                                            alert.setTimeout(Alert.FOREVER);
                                            Display.getDisplay(MainController.getMidlet(owner)).setCurrent(alert, source);
                                        } else {
                                            // Valid entries switch the next request to mode 2 and
                                            // go to step 21 to send it, or to step 32 when no
                                            // update has succeeded before.
                                            keysEntered = true;
                                            if (MainController.isUpdatedBefore(owner)) {
                                                MainController.getNavigator(owner).goToState(MainController.getState(
                                                                                                                     owner), 21, true);
                                            } else {
                                                MainController.getNavigator(owner).goToState(MainController.getState(
                                                                                                                     owner), 32, true);
                                            }
                                        }
                                    }
                                }
                                break;
                            }
                        }
                        break;
                    }
                }
                break;
            }
            // State 5 is the recommend form that runAction builds for id 5.
            case 5: {
                switch (command.getCommandType()) {
                    case Command.CANCEL: {
                        // Cancel restores the previous screen and returns to state 1, step 20,
                        // without the drawing thread.
                        Display.getDisplay(MainController.getMidlet(owner)).setCurrent(MainController.getPreviousScreen(owner));
                        MainController.getNavigator(owner).goToState(1, 20, false);
                        break;
                    }
                    case Command.OK: {
                        // Number and text come from the form that runAction 5 built. A blank
                        // number sends nothing and leaves the form up.
                        final String number = ((TextField) MainController.getSettingsForm(owner).get(0)).getString();
                        final String body = ((StringItem) MainController.getSettingsForm(owner).get(1)).getText();
                        if (number != null) {
                            if (number.trim().length() > 0) {
                                CryptoUtil.sendSms(body, number, MainController.getNavigator(owner));
                            }
                        }
                        break;
                    }
                }
                break;
            }
        }

    }

    /**
     * Queues one transition for applyState to start once the running one is committed. A second
     * call before that overwrites the first.
     */
    private void setPending(final int state, final int step) {
        hasPending = true;
        pendingState = state;
        pendingStep = step;
    }

    /**
     * Body of the thread that goToState starts. It spins until the previous worker has ended, then
     * records itself as the worker and applies the transition.
     */
    public final void run() {
        if (worker != null) {
            while (worker.isAlive()) {
                Thread.yield();
            }
        }
        worker = Thread.currentThread();
        applyState();
    }

    /**
     * Sets the start position (state 1, step 20) and creates the game data, the loader and the
     * stores. Any exception is only printed, so a failure leaves the remaining setup undone.
     */
    AppController2(final MainController owner) {
        this.owner = owner;
        charset = "UTF-8";
        try {
            counter = 0;

            MainController.setState(owner, 1);
            MainController.setSubState(owner, 20);

            hasPending = false;
            pendingState = -1;
            pendingStep = -1;
            settings = new Hashtable();
            groups = new Vector();

            MainController.setGameData(owner, new AppController());
            MainController.setLoader(owner, new NewsLoader(this));

            // config stores
            MainController.setSettingsStore(owner, new RecordSlots("tqp_set"));
            new RecordSlots("tqp_adv");

            facebookTexts = facebookTextsDefault;
            joinTexts = joinTextsDefault;

            // user store
            final RecordSlots userScreen = new RecordSlots("tqmusid", (byte) 0);
            // A new user store gets an empty slot 0 before anything reads it.
            if (userScreen.isNew()) {
                userScreen.write("", 0);
            }

            // first start: defaults come from the bundled configuration
            boolean readDefaults = false;

            // Settings store slots: 0 holds the encrypted settings XML, 1 the news, 2 the
            // rankings, 3 the user XML, 4 the group list and 6 the updated-before flag; 5 and 7
            // hold the values written here. A new store gets all eight.
            if (MainController.getSettingsStore(owner).isNew()) {
                settings.put("lastupdate", "");
                settings.put("countrycode", "");
                settings.put("operatorid", "");
                // The first-start time serves as the user key until a usid arrives (see
                // getUserKey), and buildRequestParams sends it as ts.
                settings.put("timestamp", String.valueOf(System.currentTimeMillis()));
                MainController.getSettingsStore(owner).write("", 0);
                MainController.getSettingsStore(owner).write("", 1);
                MainController.getSettingsStore(owner).write("", 2);
                MainController.getSettingsStore(owner).write("", 3);
                MainController.getSettingsStore(owner).write(serializeGroups(), 4);
                MainController.getSettingsStore(owner).write("1.2", 5);
                MainController.getSettingsStore(owner).write("0", 6);
                MainController.getSettingsStore(owner).write("0", 7);
                readDefaults = true;
            }
            if (readDefaults) {
                // On first start the bundled config is decrypted with the fixed key and each part
                // it contains is persisted. Later starts decrypt slot 0 and load it without
                // writing it back.
                byte[] cfg = CryptoUtil.readResource("/config.cfg");
                cfg = CryptoUtil.decrypt(cfg, CryptoUtil.getKey());
                loadConfig(cfg, true);
                MainController.markDefaultsLoaded(owner);
            } else {
                byte[] initialData = MainController.getSettingsStore(owner).readBytes(0);
                initialData = CryptoUtil.decrypt(initialData, CryptoUtil.getKey());
                loadConfig(initialData, false);

                MainController.getSettingsStore(owner).readBytes(4);

                // Slot 6 holds "1" once an update has succeeded; onResponse writes it.
                MainController.setUpdatedBefore(owner, MainController.getSettingsStore(owner).readString(6).equals("1"));
            }

            counter = MainController.getSettingsStore(owner).size();

            // User keys from the group stores are read first. If a user id is known after that,
            // from settings or from a store, it is written to slot 3. Otherwise slot 3 is parsed
            // and saveToStore copies the record to every group store and back to slot 3.
            loadFromStore();

            if (userId != null && userId.length() > 0) {
                MainController.getSettingsStore(owner).write(buildUserXml(), 3);
            } else {
                byte[] userData = MainController.getSettingsStore(owner).readBytes(3);
                try {
                    if (userData != null && userData.length > 0) {
                        readUserData(userData);
                    }
                    saveToStore();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            // The article view is created last, after the loader it is given already exists.
            MainController.setArticleView(owner, new ArticleView(owner, MainController.getLoader(owner)));

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Splits the translation for the current language into messages. If the language is absent,
     * indexOfLang gives -1, the array access throws, and the catch leaves messages as it was.
     */
    private void loadStrings() {
        try {
            int index = indexOfLang(currentLanguage());
            messages = CryptoUtil.splitLines(translations[index]);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Loads a full config; replaceUserKeys is true, so a new usid is saved to the user stores at
     * once.
     */
    private void loadConfig(final byte[] data, final boolean persist) throws IOException {
        loadData(data, persist, true);
    }

    /**
     * Reads an XML document event by event and passes each known element to its parser. persist
     * decides whether each part is written back to its settings slot, and replaceUserKeys is
     * handed on to readSettings. Elements it does not know are skipped.
     */
    private void loadData(final byte[] data, boolean persist, final boolean replaceUserKeys) throws IOException {
        boolean loadPages = false;
        // Reset for every document, so in mode 2 an answer without a G6 or S11 path ends at step
        // 37.
        useAltPath = false;
        final ByteArrayInputStream stream = new ByteArrayInputStream(data);
        InputStreamReader reader;
        if (charset == null) {
            reader = new InputStreamReader(stream);
        } else {
            reader = new InputStreamReader(stream, charset);
        }
        String value;
        final XmlReader parser = new XmlReader(reader);
        ParseEvent event;

        // 8 = end of document, 16 = closing tag
        while ((event = parser.next()).type != 8) {
            value = event.getName();
            if (value == null) {
                continue;
            }
            if (event.type == 16) {
                continue;
            }
            // Settings are re-serialised from the parsed state, not copied from the input, and
            // then encrypted with the fixed key into slot 0.
            if (value.equals("settings")) {
                readSettings(parser, replaceUserKeys);
                if (persist) {
                    MainController.getSettingsStore(owner).write(
                                                              CryptoUtil.encrypt(
                                                                                 buildSettingsXml().getBytes("UTF-8"), CryptoUtil.getKey()),
                                                              0);
                }
            } else if (value.equals("news")) {
                MainController.getLoader(owner).parseItems(parser, value);
                if (persist) {
                    MainController.getSettingsStore(owner).write(MainController.getLoader(owner).buildNewsXml(),
                                                              1);
                }
            } else if (value.equals("games")) {
                // Game pages are saved only after the whole document has been read, and only when
                // persist is set.
                loadPages = true;
                MainController.getLoader(owner).parseItems(parser, value);
            } else if (value.equals("ranking")) {
                MainController.getLoader(owner).parseRankings(parser);
                if (persist) {
                    MainController.getSettingsStore(owner).write(MainController.getLoader(owner).buildRankingXml(),
                                                              2);
                }
            } else if (value.equals("rmslist")) {
                readGroups(parser);
                if (persist) {
                    MainController.getSettingsStore(owner).write(serializeGroups(), 4);
                }
            } else if (value.equals("error")) {
                // An error element stores its code and stops parsing at once, skipping the close,
                // save and clear below. onResponse checks the code afterwards.
                MainController.setErrorCode(owner, Integer.parseInt(event.getAttribute("code").value));
                return;
            } else if (value.equals("path")) {
                // An empty seq skips the element.
                final String seq = event.getAttribute("seq").value;
                if (seq == null || seq.length() <= 0) {
                    continue;
                }
                // Upper-cased so codes match in any case. M6 anywhere resets counter. In mode 2,
                // E4 is tested before G6 and S11, so "g6,e4" gives false, while "m6;s11" resets
                // counter and sets useAltPath.
                final String sequence = seq.toUpperCase();
                if (sequence.indexOf("M6") >= 0) {
                    counter = 0;
                    MainController.getSettingsStore(owner).setCounter(counter);
                }
                if (mode == 2) {
                    if (sequence.indexOf("E4") >= 0) {
                        useAltPath = false;
                    } else if (sequence.indexOf("G6") >= 0 || sequence.indexOf("S11") >= 0) {
                        useAltPath = true;
                    }
                }
            }
        }
        reader.close();

        if (persist && loadPages) {
            MainController.getLoader(owner).save();
        }
        // Parsed items are dropped after every load; screens read them again through load or
        // loadNews.
        MainController.getLoader(owner).clear();
    }

    /**
     * Collects lang elements up to the closing tag of tag into a map from the name attribute to
     * the text. A lang with no text right after its opening tag maps to an empty string, and the
     * event read to check this is consumed. A repeated name replaces the earlier value.
     */
    public static Hashtable readLangTable(final XmlReader parser, final String tag) {
        final Hashtable table = new Hashtable();
        ParseEvent child;
        String text;
        // 64 = opening tag, 128 = text
        while ((child = parser.next()).type != 8) {
            text = child.getName();
            if (text == null) {
                continue;
            }
            if (child.type == 16 && child.getName().equals(tag)) {
                break;
            }
            if (text.equals("lang") && child.type == 64) {
                final String lang = child.getAttribute("name").value;
                String label = "";
                if ((child = parser.next()).type == 128) {
                    label = child.text;
                }
                table.put(lang, label);
            }
        }
        return table;
    }

    /**
     * Searches from the end, so with duplicate codes the last index wins; returns -1 when the code
     * is absent.
     */
    final int indexOfLang(final String lang) {
        for (int i = languageCodes.length - 1; i >= 0; i--) {
            if (languageCodes[i].equals(lang)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Looks up the code for the current language id in the static languages table; an id without
     * an entry makes toString throw.
     */
    final String currentLanguage() {
        return MainController.languages.get(
                                            String.valueOf(MainController.getLanguageId(owner))).toString();
    }

    /**
     * Reads the children of settings up to its closing tag. Known elements are handled in place.
     * Any other element takes the next event as its value when that event is non-empty text, so a
     * repeated tag keeps the last value.
     */
    private void readSettings(final XmlReader parser, final boolean replaceUserKeys) {
        Attribute attr;
        ParseEvent child;
        String value;
        Hashtable recommendTable = null;
        while ((child = parser.next()).type != 8) {
            value = child.getName();
            if (value == null) {
                continue;
            }
            if (value.equals("settings") && child.type == 16) {
                break;
            }
            if (child.type == 16) {
                continue;
            } else if (value.equals("bd")) {
                // The new kinds replace the old table. The current kind and plan are re-pointed at
                // the objects that match by code and by section id, so they reflect the new data.
                MainController.getGameData(owner).kinds = AppController.readKinds(parser);
                if (MainController.getGameData(owner).currentKind != null) {
                    MainController.getGameData(owner).currentKind = (Kind) MainController.getGameData(owner).kinds.get(
                                                                                                                      MainController.getGameData(owner).currentKind.code);
                    if (MainController.getGameData(owner).currentPlan != null) {
                        final Enumeration sections = MainController.getGameData(owner).currentKind.sections.elements();
                        while (sections.hasMoreElements()) {
                            final Section section = (Section) sections.nextElement();
                            if (MainController.getGameData(owner).currentPlan.id.equals(section.id)) {
                                MainController.getGameData(owner).currentPlan =
                                MainController.getGameData(owner).currentKind.getSection(section.id);
                            }
                        }
                    }
                }
            } else if (value.equals("recommendcontent")) {
                recommendTable = readLangTable(parser, value);
            } else if (value.equals("translation")) {
                // Same walk as readLangTable, but keyed by the sig attribute.
                final Hashtable langTable = new Hashtable();
                while ((child = parser.next()).type != 8) {
                    if (child.getName() == null) {
                        continue;
                    }
                    if (child.type == 16 && child.getName().equals(value)) {
                        break;
                    }
                    if (child.getName().equals("lang") && child.type == 64) {
                        final String lang = child.getAttribute("sig").value;
                        String label = "";
                        if ((child = parser.next()).type == 128) {
                            label = child.text;
                        }
                        langTable.put(lang, label);
                    }
                }
                // Both arrays are filled from one enumeration, so index i in each refers to the
                // same language.
                languageCodes = new String[langTable.size()];
                translations = new String[langTable.size()];
                final Enumeration langs = langTable.keys();
                int index = 0;
                while (langs.hasMoreElements()) {
                    languageCodes[index] = (String) langs.nextElement();
                    translations[index] = (String) langTable.get(languageCodes[index]);
                    index++;
                }
            } else if (value.equals("fbcontent")) {
                // Cleared first so that values from an earlier load do not survive a missing
                // attribute.
                fbName = null;
                fbWeight = null;
                fbUrl = null;
                if ((attr = child.getAttribute("name")) != null) {
                    fbName = attr.value;
                }
                if ((attr = child.getAttribute("weight")) != null) {
                    fbWeight = attr.value;
                }
                if ((attr = child.getAttribute("url")) != null) {
                    fbUrl = attr.value;
                }
            } else if (value.equals("tqpjoin")) {
                if ((attr = child.getAttribute("weight")) != null) {
                    tqpJoinWeight = attr.value;
                }
            } else if ((child = parser.next()).type == 128 && child.text.length() > 0) {
                settings.put(value, child.text);
            }
        }

        // Aligned with languageCodes, which a translation element must already have set in this
        // load or an earlier one.
        if (recommendTable != null) {
            recommendTexts = new String[languageCodes.length];
            for (int i = 0; i < recommendTexts.length; i++) {
                recommendTexts[i] = (String) recommendTable.get(languageCodes[i]);
            }
        }

        // usid and uuid are taken out of settings so that buildSettingsXml does not write them;
        // they live in the user record instead. A new usid clears uuid unless the same document
        // also sends one. Example: usid "a" alone gives userId a and uuid null; usid "a" with uuid
        // "b" gives both.
        final String newUserId = (String) settings.get("usid");
        final String newUuid = (String) settings.get("uuid");

        if (newUserId != null && newUserId.length() > 0) {
            settings.remove("usid");
            userId = newUserId;
            uuid = null;
        }

        if (newUuid != null && newUuid.length() > 0) {
            settings.remove("uuid");
            uuid = newUuid;
        }

        // Only a full config load with a new usid writes the user record here; onResponse saves it
        // after its own checks.
        if (replaceUserKeys && newUserId != null && newUserId.length() > 0) {
            saveToStore();
        }
    }

    /**
     * Reads v elements, each with a name n and g children that carry names in n, into XmlVariable
     * entries. An entry equal to one already held, found through Vector.indexOf and so through
     * equals, replaces it in place; any other is appended.
     */
    private void readGroups(final XmlReader parser) {
        ParseEvent child;
        while ((child = parser.next()).type != 8) {
            if (child.getName() == null) {
                continue;
            }
            if (child.getName().equals("rmslist") && child.type == 16) {
                break;
            }
            if (child.type != 16 && child.getName().equals("v")) {
                final String group = child.getAttribute("n").value;
                final Vector subgroups = new Vector();
                while ((child = parser.next()).type != 8) {
                    if (child.getName() == null) {
                        continue;
                    }
                    if (child.getName().equals("v") && child.type == 16) {
                        break;
                    }
                    if (child.type != 16 && child.getName().equals("g")) {
                        subgroups.addElement(child.getAttribute("n").value);
                    }
                }
                final String[] normalizedSubgroups = new String[subgroups.size()];
                for (int n = 0; n < normalizedSubgroups.length; n++) {
                    normalizedSubgroups[n] = subgroups.elementAt(n).toString();
                }
                final XmlVariable variable = new XmlVariable(group, normalizedSubgroups);
                final int variableIndex;
                if ((variableIndex = groups.indexOf(variable)) >= 0) {
                    groups.setElementAt(variable, variableIndex);
                } else {
                    groups.addElement(variable);
                }
            }
        }
    }

    /**
     * Writes the user record as an shdata document. A null or empty value becomes a self-closing
     * tag, which readUserData reads back as null. Log, password and nick are escaped, usid and
     * uuid are written as they are, and subscribed is always written as true or false.
     */
    private String buildUserXml() {
        final StringBuffer buffer = new StringBuffer("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
        buffer.append("<shdata><usid");
        if (userId == null || userId.length() <= 0) {
            buffer.append("/>");
        } else {
            buffer.append(">").append(userId).append("</usid>");
        }
        buffer.append("<uuid");
        if (uuid == null || uuid.length() <= 0) {
            buffer.append("/>");
        } else {
            buffer.append(">").append(uuid).append("</uuid>");
        }
        buffer.append("<tqplog");
        if (tqpLog == null || tqpLog.length() <= 0) {
            buffer.append("/>");
        } else {
            buffer.append(">").append(CryptoUtil.escape(tqpLog)).append("</tqplog>");
        }
        buffer.append("<tqpp");
        if (tqpPassword == null || tqpPassword.length() <= 0) {
            buffer.append("/>");
        } else {
            buffer.append(">").append(CryptoUtil.escape(tqpPassword)).append("</tqpp>");
        }
        buffer.append("<tqpnick");
        if (nick == null || nick.length() <= 0) {
            buffer.append("/>");
        } else {
            buffer.append(">").append(CryptoUtil.escape(nick)).append("</tqpnick>");
        }
        buffer.append("<tqpsubscribe>").append(String.valueOf(subscribed)).append("</tqpsubscribe>");
        buffer.append("</shdata>");
        return buffer.toString();
    }

    /**
     * Reverse of buildUserXml: each known tag takes the next text event, and a self-closing tag
     * sets its field to null or false. The nick is also copied into settings, where getNick reads
     * it. A parse error is printed and keeps the fields read up to that point.
     */
    private void readUserData(final byte[] data) {
        try {
            final ByteArrayInputStream stream = new ByteArrayInputStream(data);
            InputStreamReader reader;
            reader = new InputStreamReader(stream, "UTF-8");
            String value;
            final XmlReader parser = new XmlReader(reader);
            ParseEvent child;

            while ((child = parser.next()).type != 8) {
                value = child.getName();
                if (value == null) {
                    continue;
                }
                if (child.type == 16) {
                    continue;
                } else if (value.equals("usid")) {
                    if ((child = parser.next()).type == 128 && child.text.length() > 0) {
                        userId = child.text;
                    } else {
                        userId = null;
                    }
                } else if (value.equals("uuid")) {
                    if ((child = parser.next()).type == 128 && child.text.length() > 0) {
                        uuid = child.text;
                    } else {
                        uuid = null;
                    }
                } else if (value.equals("tqplog")) {
                    if ((child = parser.next()).type == 128 && child.text.length() > 0) {
                        tqpLog = child.text;
                    } else {
                        tqpLog = null;
                    }
                } else if (value.equals("tqpp")) {
                    if ((child = parser.next()).type == 128 && child.text.length() > 0) {
                        tqpPassword = child.text;
                    } else {
                        tqpPassword = null;
                    }
                } else if (value.equals("tqpnick")) {
                    if ((child = parser.next()).type == 128 && child.text.length() > 0) {
                        nick = child.text;
                        settings.put("nick", nick);
                    } else {
                        nick = null;
                    }
                } else if (value.equals("tqpsubscribe")) {
                    if ((child = parser.next()).type == 128 && child.text.length() > 0) {
                        subscribed = child.text.equals("true");
                    } else {
                        subscribed = false;
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Visits the group stores in the order of groups and loads only the first non-empty slot 0,
     * decoded with CryptoUtil.decodeBytes. Stores that do not exist are skipped.
     */
    private void loadFromStore() {
        for (final Enumeration e = groups.elements(); e.hasMoreElements();) {
            final XmlVariable variable = (XmlVariable) e.nextElement();
            for (int n = 0; n < variable.groups.length; n++) {
                byte[] userBytes = null;
                RecordSlots userScreen = new RecordSlots(
                                                         "tqmusid", variable.name, variable.groups[n]);
                if (userScreen.exists()) {
                    userBytes = userScreen.readBytes(0);
                }
                if (userBytes == null || userBytes.length <= 0) {
                    continue;
                }
                readUserData(CryptoUtil.decodeBytes(userBytes));
                return;
            }
        }
    }

    /**
     * Writes the encoded user record to slot 0 of every existing group store, then the plain
     * record to slot 3. The slot 3 write still runs if a group write throws.
     */
    private void saveToStore() {
        String userXml = CryptoUtil.encodeString(buildUserXml());
        try {

            for (Enumeration e = groups.elements(); e.hasMoreElements();) {
                final XmlVariable variable = (XmlVariable) e.nextElement();
                for (int n = 0; n < variable.groups.length; n++) {
                    RecordSlots userScreen = new RecordSlots(
                                                           "tqmusid", variable.name, variable.groups[n]);
                    if (userScreen.exists()) {
                        userScreen.encoding = "UTF-8";
                        userScreen.write(userXml, 0);
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        MainController.getSettingsStore(owner).write(buildUserXml(), 3);
    }

    /**
     * Serialises the current state in the same update/settings form that readSettings parses, so
     * slot 0 can be loaded again at start. Setting values are escaped, but keys and translations
     * are not. recommendTexts and languageCodes must be set, or the loops throw.
     */
    private String buildSettingsXml() {

        final StringBuffer buffer = new StringBuffer(
                                                     "<?xml version=\"1.0\" encoding=\"utf-8\"?><update><settings>");
        String key;
        Enumeration keys = settings.keys();
        while (keys.hasMoreElements()) {
            key = (String) keys.nextElement();
            String data = CryptoUtil.escape((String) settings.get(key));
            buffer.append("<").append(key).append(">").append(data).append(
                                                                           "</").append(key).append(">");
        }
        buffer.append("<bd>");
        buffer.append(MainController.getGameData(owner).buildRequest());
        buffer.append("</bd>");
        buffer.append("<recommendcontent>");
        for (int n = 0; n < recommendTexts.length; n++) {
            buffer.append("<lang name=\"").append(languageCodes[n]).append("\">").append(
                                                                                         recommendTexts[n]).append("</lang>");
        }
        buffer.append("</recommendcontent>");
        if (facebookTexts != null) {
            buffer.append("<fbcontent name=\"").append(fbName).append("\" weight=\"").
              append(fbWeight).append("\" url=\"").append(fbUrl).append("\">");
            // Entry 0 is skipped: entry n+1 is written under the language code for id n+1.
            for (int n = 0; n < facebookTexts.length - 1; n++) {
                buffer.append("<lang name=\"").append(MainController.languages.get(String.valueOf(n + 1))).
                  append("\">").append(facebookTexts[n + 1]).append("</lang>");
            }
            buffer.append("</fbcontent>");
        }

        if (joinTexts != null) {
            buffer.append("<tqpjoin weight=\"").append(tqpJoinWeight).append("\">");
            for (int n = 0; n < joinTexts.length - 1; n++) {
                buffer.append("<lang name=\"").append(MainController.languages.get(String.valueOf(n + 1))).
                  append("\">").append(joinTexts[n + 1]).append("</lang>");
            }
            buffer.append("</tqpjoin>");
        }

        buffer.append("<translation>");
        for (int n = 0; n < languageCodes.length; n++) {
            buffer.append("<lang sig=\"").append(languageCodes[n]).append(
                                                                          "\">").append(translations[n]).append("</lang>");
        }
        buffer.append("</translation>");
        buffer.append("</settings></update>");

        return buffer.toString();
    }

    /**
     * Joins each group's XML for slot 4, with no enclosing element.
     */
    private String serializeGroups() {
        final StringBuffer buffer = new StringBuffer("");
        for (final Enumeration k = groups.elements(); k.hasMoreElements();) {
            final XmlVariable option = (XmlVariable) k.nextElement();
            buffer.append(option.toXml());
        }
        return buffer.toString();
    }

    // synchronized with applyState: an SMS answer that comes at once waits until the sending step (26) is set
    public final synchronized void notifyListeners(final int progress) {
        // In state 3 at step 26, progress 1 moves to step 27 and progress 2 to step 28, applied
        // inline on the calling thread. Any other value only reaches the observers.
        switch (MainController.getState(owner)) {
            case 3: {
                switch (MainController.getSubState(owner)) {
                    case 26: {
                        switch (progress) {
                            case 1: {
                                MainController.getNavigator(owner).goToState(3, 27, false);
                                break;
                            }
                            case 2: {
                                MainController.getNavigator(owner).goToState(3, 28, false);
                                break;
                            }
                        }
                        break;
                    }
                }
                break;
            }
        }

        // Every registered ProgressListener gets the same value after any transition above.
        for (final Enumeration e = MainController.getObservers(owner).elements(); e.hasMoreElements();) {
            ProgressListener listener = (ProgressListener) e.nextElement();
            listener.onProgress(progress);
        }
    }

    public final String getState() {
        return String.valueOf(counter);
    }

    /**
     * Asks the platform to open the URL, then exits the app. Returns false, without exiting, when
     * either call throws.
     */
    public final boolean openUrl(final String url) {
        try {
            MainController.getMidlet(owner).platformRequest(url);
            MainController.getCallback(owner).exitApp();
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * Returns null when sid is missing or blank.
     */
    public final String getSid() {
        final Object siteId = settings.get("sid");
        final String si;
        if (siteId == null || (si = siteId.toString()) == null ||
            si.trim().length() <= 0) {
            return null;
        }
        return si;
    }

    /**
     * The server user id wins; otherwise the timestamp stored at first start is used. Unlike the
     * other getters, a whitespace-only timestamp is returned as it is.
     */
    public final String getUserKey() {
        if (userId != null && userId.length() > 0) {
            return userId;
        }
        final Object timeStamp = settings.get("timestamp");
        final String key;
        if (timeStamp == null || (key = timeStamp.toString()) == null ||
            key.length() <= 0) {
            return null;
        }
        return key;
    }

    /**
     * Returns null when handset is missing or blank.
     */
    public final String getHandset() {
        final Object handsetId = settings.get("handset");
        final String handset;
        if (handsetId == null || (handset = handsetId.toString()) == null ||
            handset.trim().length() <= 0) {
            return null;
        }
        return handset;
    }

    public final String getLanguage() {
        return currentLanguage();
    }

    /**
     * Reads the nick from settings, where readUserData puts it, not from the field.
     */
    public final String getNick() {
        final Object nickValue = settings.get("nick");
        final String nick;
        if (nickValue == null || (nick = nickValue.toString()) == null ||
            nick.trim().length() <= 0) {
            return null;
        }
        return nick;
    }

    /**
     * Records a transition and applies it. While a worker thread is alive, it first waits for
     * loading state 10 to end, so the saved previous and target values are not overwritten in the
     * middle of a transition. Previous state and step are saved before state may become 10.
     */
    public final void goToState(final int target, final int step,
                                final boolean runDrawing) {
        if (worker != null && worker.isAlive()) {
            // 10 = loading state
            while (MainController.getState(owner) == 10) {
                Thread.yield();
            }
        }
        MainController.prepareStateChange();
        MainController.setPreviousState(owner, MainController.getState(owner));
        MainController.setPreviousStep(owner, MainController.getSubState(owner));
        MainController.setTargetState(owner, target);
        MainController.setTargetStep(owner, step);
        // With drawing, a change of top state shows loading state 10 and every transition shows
        // sub-state 40 while a new thread applies it. Without drawing, applyState runs on the
        // caller's thread before this returns.
        if (runDrawing) {
            if (MainController.getTargetState(owner) != MainController.getState(owner)) {
                MainController.setState(owner, 10);
            }
            MainController.setSubState(owner, 40);
            nextWorker = new Thread(this);
            nextWorker.setPriority(Thread.MAX_PRIORITY);
            nextWorker.start();
        } else {
            applyState();
        }

    }

    /**
     * Runs the actions for the transition that goToState stored, commits the target state and
     * step, then starts any pending transition. Example: from (2, 23) to (2, 21) it runs 23 hide,
     * 23 leave and 21 show; from (1, 20) to (2, 29) it runs 20 hide, 1 hide, 1 leave, 2 show and
     * 29 show.
     */
    private synchronized void applyState() {
        // actions: 0 = prepare/show, 1 = hide, 2 = leave
        if (MainController.getPreviousStep(owner) != 20 &&
            MainController.getPreviousState(owner) == MainController.getTargetState(owner)) {
            runAction(MainController.getPreviousStep(owner), 1);
            runAction(MainController.getPreviousStep(owner), 2);
            runAction(MainController.getTargetStep(owner), 0);
        } else {
            runAction(MainController.getPreviousStep(owner), 1);
            runAction(MainController.getPreviousState(owner), 1);
            runAction(MainController.getPreviousState(owner), 2);
            runAction(MainController.getTargetState(owner), 0);
            runAction(MainController.getTargetStep(owner), 0);
        }
        MainController.setState(owner, MainController.getTargetState(owner));
        MainController.setSubState(owner, MainController.getTargetStep(owner));
        // The progress indicator stays on only for step 21, which sends a request, and step 26,
        // which sends an SMS.
        if (MainController.getSubState(owner) != 26 &&
            MainController.getSubState(owner) != 21) {
            MainController.getArticleView(owner).showingProgress = false;
        }
        // Arriving at (1, 20) frees the article view's resources.
        if (MainController.getState(owner) == 1 &&
            MainController.getSubState(owner) == 20) {
            MainController.getArticleView(owner).releaseResources();
        }
        // The pending flag is cleared before goToState runs, so that call can queue a new
        // transition.
        if (hasPending) {
            hasPending = false;
            goToState(pendingState, pendingStep, true);
        }
    }

    /**
     * Sends an update request to url. si, req and ver go in the headers table and are removed from
     * requestData; every other pair is joined into a JSON object, encrypted with the key derived
     * from the secretkey setting and sent as part enc. requestData must hold si, req and ver, or
     * toString throws. If encryption fails, no enc part is added.
     */
    private void openRequest(final String url, final Hashtable requestData) {
        final LoginConnection request = new LoginConnection(url);
        request.listener = this;

        final String sid, req, ver;
        sid = requestData.get("si").toString();
        req = requestData.get("req").toString();
        ver = requestData.get("ver").toString();

        requestData.remove("si");
        requestData.remove("req");
        requestData.remove("ver");
        final Hashtable headers = new Hashtable();
        headers.put("si", sid);
        headers.put("req", req);
        headers.put("ver", ver);

        final Hashtable parts = new Hashtable();

        // remaining parameters are sent as an encrypted JSON object
        final Enumeration partKeys = requestData.keys();
        // Example: {ud=x, ts=5} gives {"ud":"x","ts":"5"}, in Hashtable order. Every value is sent
        // as a string.
        final StringBuffer queryData = new StringBuffer("{");
        byte[] encrypted = null;
        String partKey;
        while (partKeys.hasMoreElements()) {
            partKey = partKeys.nextElement().toString();
            queryData.append("\"").append(escapeJson(partKey)).append("\":\"").append(
                                                     escapeJson(requestData.get(partKey).toString())).append("\"");
            if (partKeys.hasMoreElements()) {
                queryData.append(",");
            }
        }
        queryData.append("}");
        try {
            encrypted = CryptoUtil.encrypt(
                      queryData.toString().getBytes(
                                                    "UTF-8"), CryptoUtil.deriveKey(
                                                                                   settings.get("secretkey").toString()));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        if (encrypted != null && encrypted.length > 0) {
            parts.put("enc", CryptoUtil.encodeText(encrypted));
        }

        request.requestHeaders.addElement(new String[] {
                           "Content-Type", "application/x-www-form-urlencoded" } );
        request.sendRequest(headers, parts);
    }

    /**
     * Escapes only quotes and backslashes, so a"b becomes a\"b; every other character passes
     * through unchanged.
     */
    private static String escapeJson(final String text) {
        final StringBuffer escaped = new StringBuffer();
        for (int i = 0; i < text.length(); i++) {
            final char ch = text.charAt(i);
            if (ch == '"' || ch == '\\') {
                escaped.append('\\');
            }
            escaped.append(ch);
        }
        return escaped.toString();
    }

    /**
     * Builds the parameter table for an update request. Mode 2 logs in with the form's entries,
     * and mode 1 reuses stored credentials. Hashtable rejects null values, so a missing sid,
     * handset, timestamp or version that is put makes the call throw, and the catch returns null.
     */
    private Hashtable buildRequestParams(
                                         final int mode) {
        try {
            final Hashtable params;
            final String sid, handset, timestamp, version;
            params = new Hashtable();
            sid = (String) settings.get("sid");
            timestamp = (String) settings.get("timestamp");
            handset = (String) settings.get("handset");
            version = (String) settings.get("version");
            params.put("si", sid);
            params.put("cf", handset);

            newTimestamp = null;
            if (mode == 2) {
                // login with the entered user and password
                params.put("ud", CryptoUtil.encodeString(user + ":" +
                                                           pass));
                params.put("tqpsubscribe", subscribeFlag);
                // In mode 2, a login as a user other than the stored tqpLog sends a new timestamp
                // with the version. Otherwise uuid is sent, then usid, then the timestamp.
                // Example: stored timestamp 1000 sends ts 1001, which onResponse stores on
                // success.
                if (tqpLog != null && userId != null &&
                    !user.equals(tqpLog)) {
                    newTimestamp = String.valueOf(Long.parseLong(timestamp) + 1);
                    params.put("ts", newTimestamp);
                    params.put("gv", version);
                } else if (uuid != null && uuid.length() > 0) {
                    params.put("uuid", uuid);
                } else if (userId != null && userId.length() > 0) {
                    params.put("usid", userId);
                } else {
                    params.put("ts", timestamp);
                    params.put("gv", version);
                }
            } else {
                // Mode 1 adds the stored credentials only when both parts are non-empty, then uses
                // the same uuid, usid, timestamp fallback.
                if (tqpLog != null && tqpLog.length() > 0 &&
                    tqpPassword != null && tqpPassword.length() > 0) {
                    params.put("ud", CryptoUtil.encodeString(tqpLog + ":" +
                        tqpPassword));
                }
                if (uuid != null && uuid.length() > 0) {
                    params.put("uuid", uuid);
                } else if (userId != null && userId.length() > 0) {
                    params.put("usid", userId);
                } else {
                    params.put("ts", timestamp);
                    params.put("gv", version);
                }
            }

            // The hex form eni is preferred; the raw ni is sent only when toHex gives nothing.
            if (nick != null && nick.length() > 0) {
                String hexNick;
                if ((hexNick = CryptoUtil.toHex(nick)) != null &&
                    hexNick.length() > 0) {
                    params.put("eni", hexNick);
                } else {
                    params.put("ni", nick);
                }
            }
            // All known language codes joined by commas, so en and de give en,de.
            final StringBuffer langs = new StringBuffer("");
            for (int n = 0; n < languageCodes.length; n++) {
                langs.append(languageCodes[n]);
                if (n < languageCodes.length - 1) {
                    langs.append(",");
                }
            }
            params.put("req", "news");
            params.put("lang", langs.toString());
            params.put("img", "false");
            // mc names the current kind, and phone is added only when a number is found.
            if (MainController.getGameData(owner).currentKind != null &&
                MainController.getGameData(owner).currentKind.code != null) {
                params.put("mc", MainController.getGameData(owner).currentKind.code);
            }

            final String msisdn = getMsisdn();
            if (msisdn != null && msisdn.length() > 0) {
                params.put("phone", msisdn);
            }

            params.put("ver", "1.5");

            return params;
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Tries a vendor-specific system property first, then MSISDN. Either may be missing or throw,
     * and the first non-empty value wins.
     */
    private static String getMsisdn() {
        String msisdn = null;
        try {
            msisdn = System.getProperty("com.nokia.mid.msisdn");
        } catch (Exception ignored) {
            ignored.printStackTrace();
        }
        if (msisdn != null && msisdn.length() > 0) {
            return msisdn;
        }
        try {
            msisdn = System.getProperty("MSISDN");
        } catch (Exception ignored) {
            ignored.printStackTrace();
        }
        if (msisdn != null && msisdn.length() > 0) {
            return msisdn;
        }
        return null;
    }

    /**
     * Runs one action for a state or step id; state ids 1 to 5 and step ids 20 to 39 share this
     * switch. Pairs without a case do nothing, and ids 38 and 39 do not look at the action.
     */
    private void runAction(
                           final int state, final int action) {
        switch (state) {
            case 1: {
                switch (action) {
                    case 0: {
                        MainController.getCallback(owner).returnToGame();
                        break;
                    }
                }
                break;
            }
            case 2: {
                switch (action) {
                    case 0: {
                        // Showing state 2 clears any earlier login and loads strings. Unless this
                        // is the first run, it also loads the loader's items.
                        keysEntered = false;
                        MainController.getArticleView(owner).loadResources();
                        loadStrings();
                        if (!MainController.isFirstRun(owner)) {
                            MainController.getLoader(owner).load();
                        }
                        MainController.getArticleView(owner).setProgressText(
                                                      messages[18]);
                        MainController.getCallback(owner).onLoaded();
                        break;
                    }
                    case 1: {
                        // Leaving state 2 ends first-run mode. It asks for a redraw when more than
                        // 3000 ms have passed since the last update and drawing is on.
                        MainController.clearFirstRun(owner);
                        MainController.getLoader(owner).clear();
                        MainController.getArticleView(owner).reset();
                        if (System.currentTimeMillis() - MainController.getLastUpdate(owner) > 3000L &&
                            MainController.isDrawing(owner)) {
                            MainController.requestUpdate();
                        }
                        break;
                    }
                }
                break;
            }
            case 3: {
                switch (action) {
                    case 0: {
                        MainController.getArticleView(owner).loadResources();
                        loadStrings();
                        MainController.getArticleView(owner).setProgressText(
                                                      messages[18]);
                        // Builds two or three text blocks: the price line, the kind description if
                        // there is one, and the terms line.
                        boolean hasDescription = false;
                        final String[] texts;
                        if (MainController.getGameData(owner).currentKind.description != null) {
                            texts = new String[3];
                            hasDescription = true;
                        } else {
                            texts = new String[2];
                        }
                        texts[0] = messages[100];
                        final Enumeration paymentTypes = MainController.getGameData(owner).currentPlan.summaries.elements();
                        // Example: messages[100] as "Pay [price] by SMS" with a summary of 44
                        // becomes "Pay [currency] [price] by SMS". The rewrite needs "by" to
                        // appear after [price].
                        while (paymentTypes.hasMoreElements()) {
                            // type 44 shows the currency before the price
                            if (Integer.parseInt((String) paymentTypes.nextElement()) == 44
                                && texts[0].indexOf("[price]") >= 0 && texts[0].indexOf("by") > texts[0].indexOf("[price]")) {
                                final String prefix = texts[0].substring(0, texts[0].indexOf("[price]"));
                                final String suffix = texts[0].substring(texts[0].indexOf("by"));
                                texts[0] = prefix + "[currency] [price] " + suffix;
                            }
                        }
                        // A selected item's label replaces [price]; without one, the plan's
                        // default entry price does.
                        if (MainController.getSelectedItem(owner) == null) {
                            texts[0] = CryptoUtil.replace(texts[0], "[price]",
                                    MainController.getGameData(owner).currentPlan.getDefaultEntry().price);
                        } else {
                            texts[0] = CryptoUtil.replace(texts[0], "[price]",
                                    MainController.getSelectedItem(owner).label);
                        }
                        // Currency and its optional suffix are joined by a space before [currency]
                        // is replaced.
                        String currency = MainController.getGameData(owner).currentKind.currency;
                        if (MainController.getGameData(owner).currentKind.currencySuffix != null) {
                            currency = currency + " " + MainController.getGameData(owner).currentKind.currencySuffix;
                        }
                        texts[0] = CryptoUtil.replace(texts[0], "[currency]", currency);
                        if (hasDescription) {
                            texts[1] = MainController.getGameData(owner).currentKind.description;
                            texts[2] = "Terms of Service:\nhttp://orbitplay.example/tp-tc/";
                        } else {
                            texts[1] = "Terms of Service:\nhttp://orbitplay.example/tp-tc/";
                        }
                        final ArticleView view = MainController.getArticleView(owner);
                        view.reset();
                        view.setContent(null, texts, 0);
                        view.leftActionId = 3;
                        view.rightActionId = 1;
                        view.showingProgress = false;
                        break;
                    }
                    case 1: {
                        MainController.getArticleView(owner).releaseResources();
                        break;
                    }
                }
                break;
            }
            case 4: {
                switch (action) {
                    case 0: {
                        // State 4 works like state 2 but always loads news items, even on the
                        // first run.
                        keysEntered = false;
                        MainController.getArticleView(owner).loadResources();
                        loadStrings();
                        MainController.getLoader(owner).loadNews();
                        MainController.getArticleView(owner).setProgressText(
                                                      messages[18]);
                        MainController.getCallback(owner).onLoaded();
                        break;
                    }
                    case 1: {
                        MainController.getLoader(owner).clear();
                        break;
                    }
                }
                break;
            }
            case 5: {
                switch (action) {
                    case 0: {
                        loadStrings();

                        final Display display = Display.getDisplay(
                                                       MainController.getMidlet(owner));
                        // Builds the recommend form: a phone-number field of up to 20 characters,
                        // then the recommend text for the current language. commandAction reads
                        // them back at indexes 0 and 1.
                        final Form form = new Form("");
                        final TextField nickField = new TextField(
                                                                  messages[29], "", 20,
                                                                  TextField.PHONENUMBER);
                        final StringItem item = new StringItem("", recommendTexts[indexOfLang(currentLanguage())]);

                        form.append(nickField);
                        form.append(item);
                        form.addCommand(new Command(messages[73],
                                                    Command.OK, 0));
                        form.addCommand(new Command(messages[97],
                                                    Command.CANCEL, 1));
                        form.setCommandListener(MainController.getNavigator(owner));
                        MainController.setSettingsForm(owner, form);
                        // The screen underneath is saved so that cancel and hide can restore it.
                        MainController.setPreviousScreen(owner,
                                                         display.getCurrent());
                        display.setCurrent(form);
                        MainController.getCallback(owner).onLoaded();
                        break;
                    }
                    case 1: {
                        final Display display = Display.getDisplay(
                                                       MainController.getMidlet(owner));
                        display.setCurrent(MainController.getPreviousScreen(owner));
                        MainController.setSettingsForm(owner, null);
                        break;
                    }

                }
                break;
            }
            case 21: {
                switch (action) {
                    case 0: {
                        MainController.getArticleView(owner).setProgressText(
                                                      messages[18]);
                        // The login flag picks the request mode that buildRequestParams and
                        // onResponse follow.
                        if (keysEntered) {
                            mode = 2;
                        } else {
                            mode = 1;
                        }

                        openRequest(settings.get("updatelink").toString(),
                                    buildRequestParams(mode));
                        break;
                    }
                    case 1: {
                        // Without a lastlaunch, dailyspin starts now. With one, a gap of 0 or 1
                        // days keeps dailyspin and any other gap resets it; a last launch three
                        // days ago, for example, resets it. lastlaunch then becomes now and the
                        // settings are saved to slot 0.
                        final long now = System.currentTimeMillis();
                        if (settings.get("lastlaunch") == null) {
                            settings.put("dailyspin", String.valueOf(now));
                        } else {
                            final long lastLaunch = Long.parseLong(
                                                               settings.get("lastlaunch").toString());
                            switch (CryptoUtil.daysBetween(lastLaunch,
                                                             now)) {
                                case 1: {
                                    final long lastSpin = Long.parseLong(
                                                                     settings.get("dailyspin").toString());
                                    CryptoUtil.daysBetween(lastSpin, now);
                                    break;
                                }
                                case 0: {
                                    break;
                                }
                                default: {
                                    settings.put("dailyspin", String.valueOf(now));
                                }
                            }
                        }
                        settings.put("lastlaunch", String.valueOf(now));

                        try {
                            MainController.getSettingsStore(owner).write(
                                                                      CryptoUtil.encrypt(
                                                                                         buildSettingsXml().getBytes("UTF-8"), CryptoUtil.getKey()),
                                                                      0);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }

                        break;
                    }
                }
                break;
            }
            case 22: {
                switch (action) {
                    case 0: {
                        MainController.getArticleView(owner).showMessage(
                                                      messages[102] + "\n" + messages[92], 3, 7);
                        break;
                    }
                }
                break;
            }
            case 23: {
                switch (action) {
                    case 0: {
                        // With no items loaded, state 2 loads game items and state 4 loads news
                        // before the first article is shown.
                        if (MainController.getLoader(owner).getItemCount() == 0) {
                            switch (MainController.getState(owner)) {
                                case 2: {
                                    MainController.getLoader(owner).load();
                                    break;
                                }
                                case 4: {
                                    MainController.getLoader(owner).loadNews();
                                    break;
                                }
                            }
                        }
                        MainController.getArticleView(owner).pageCount = MainController.getLoader(owner).getItemCount();
                        final Article article = MainController.getLoader(owner).getNewsItem(0);
                        if (article != null) {
                            MainController.getArticleView(owner).showArticle(
                                                          article, 0);
                        } else {
                            // With no article to show, the view returns to (1, 20) once this
                            // transition is committed.
                            setPending(1, 20);
                        }
                        MainController.getArticleView(owner).showingProgress = false;
                        break;
                    }
                }
                break;
            }
            case 25: {
                switch (action) {
                    case 0: {
                        MainController.getArticleView(owner).showingProgress = false;
                        break;
                    }
                }
                break;
            }
            case 26: {
                switch (action) {
                    case 0: {
                        MainController.getArticleView(owner).setProgressText(messages[94]);
                        // Setting listener to this routes SMS progress to notifyListeners.
                        MainController.getGameData(owner).listener = this;
                        final AppController gameData = MainController.getGameData(owner);
                        final Hashtable params = MainController.getSettings(owner);
                        try {
                            // HS together with RK uses the default entry. Otherwise VQ and VG are
                            // required, and VG names a price group whose entryId picks the entry.
                            // After sending, the method returns; step 27 or 28 follows from
                            // notifyListeners.
                            if (params.get("HS") != null && params.get("RK") != null) {
                                gameData.currentEntry = gameData.currentPlan.getDefaultEntry();
                            } else {
                                if (params.get("VQ") == null || params.get("VG") == null) {
                                    throw new Exception("Invalid parameters (missing keys?)");
                                }
                                final Section plan = gameData.currentPlan;
                                final Kind kind = gameData.currentKind;
                                final String group = params.get("VG").toString();
                                gameData.currentEntry = plan.getEntry(((PriceGroup) kind.priceGroups.get(group)).entryId);
                            }
                            CryptoUtil.sendSms(gameData.buildSmsText(params), gameData.currentEntry.shortCode,
                                               gameData.listener);
                            return;
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            // no SMS went out: the failure step, as when sending fails
                            setPending(3, 28);
                            break;
                        }
                    }
                }
                break;
            }
            case 27: {
                switch (action) {
                    case 0: {
                        // A successful purchase resets counter in memory and in the store.
                        counter = 0;
                        MainController.getSettingsStore(owner).setCounter(
                                                  counter);

                        String msg = messages[96];
                        if (MainController.getSelectedItem(owner) == null) {
                            msg = CryptoUtil.replace(msg, "[price]",
                                    MainController.getGameData(owner).currentPlan.getDefaultEntry().price);
                        } else {
                            msg = CryptoUtil.replace(msg, "[price]",
                                    MainController.getSelectedItem(owner).label);
                        }
                        String text = MainController.getGameData(owner).currentKind.currency;
                        if (MainController.getGameData(owner).currentKind.currencySuffix !=
                            null) {
                            text += " " +
                                MainController.getGameData(owner).currentKind.currencySuffix;
                        }
                        msg = CryptoUtil.replace(msg, "[currency]",
                                                     text);
                        MainController.getArticleView(owner).showMessage(
                                                  msg, 3, -1);
                        break;
                    }
                }
                break;
            }
            case 28: {
                switch (action) {
                    case 0: {
                        MainController.getArticleView(owner).showMessage(
                                                  messages[95], 3, -1);
                        break;
                    }
                }
                break;
            }
            case 29: {
                switch (action) {
                    case 0: {
                        final AppController ui;
                        // With both keys set, the kind and plan are looked up by kindKey and
                        // planKey, and a full match sets ready and drops the kinds table. With a
                        // key missing, or when the lookup fails, computeReady decides.
                        if ((ui = MainController.getGameData(owner)).kinds == null ||
                                ui.kinds.isEmpty()) {
                            ui.loadKinds();
                        }

                        if (ui.kindKey == null || ui.planKey == null) {
                            ui.ready = ui.computeReady();
                        } else {
                            ui.currentKind = null;
                            ui.currentPlan = null;

                            if (ui.kindKey != null) {
                                final Object okind = ui.kinds.get(ui.kindKey);
                                if (okind != null) {
                                    ui.currentKind = (Kind) okind;
                                }
                            }
                            if (ui.currentKind != null && ui.planKey != null) {
                                ui.currentPlan = ui.currentKind.getSection(
                                                          ui.planKey);
                            }

                            if (ui.currentKind != null &&
                                ui.currentPlan != null) {
                                ui.ready = true;
                                ui.kinds = null;
                            } else {
                                ui.currentKind = null;
                                ui.currentPlan = null;
                                ui.ready = false;
                            }

                            if (!ui.ready) {
                                ui.ready = ui.computeReady();
                            }
                        }

                        // Ready data continues to 23, 21 or 32, as in commandAction. Otherwise the
                        // kind list of step 30 follows, in the target state.
                        if (MainController.getGameData(owner).ready) {
                            if (MainController.isUpdated(owner)) {
                                setPending(2, 23);
                            } else if (MainController.isUpdatedBefore(owner)) {
                                setPending(2, 21);
                            } else {
                                setPending(2, 32);
                            }
                        } else {
                            setPending(MainController.getTargetState(owner), 30);
                        }

                        break;
                    }
                }
                break;
            }
            case 30: {
                switch (action) {
                    case 0: {
                        final Display display = Display.getDisplay(
                              MainController.getMidlet(owner));
                        final Enumeration kinds = MainController.getGameData(
                              owner).getKinds().elements();
                        final Kind[] kindObjects = new Kind[MainController.getGameData(
                              owner).getKinds().size()];
                        int n = 0;
                        while (kinds.hasMoreElements()) {
                            kindObjects[n] = (Kind) kinds.nextElement();
                            n++;
                        }
                        // Kinds are sorted by ReverseStringOrder and kindCodes keeps the same
                        // order, so commandAction can map a row index to its code.
                        CryptoUtil.sort(kindObjects, new ReverseStringOrder());
                        kindCodes = new String[kindObjects.length];
                        final String[] kindNames = new String[kindObjects.length];
                        for (int j = 0; j < kindObjects.length; j++) {
                            kindNames[j] = kindObjects[j].toString();
                            kindCodes[j] = kindObjects[j].code;
                        }
                        final List list = new List(messages[61], List.IMPLICIT,
                                                   kindNames, null);
                        list.setCommandListener(MainController.getNavigator(owner));
                        MainController.setPreviousScreen(owner,
                                                         display.getCurrent());
                        display.setCurrent(list);
                        MainController.getCallback(owner).onLoaded();
                        break;
                    }
                }
                break;
            }
            case 31: {
                switch (action) {
                    case 0: {
                        final Display display = Display.getDisplay(
                              MainController.getMidlet(owner));
                        // Lists the sections of selectedKind, with sectionIds parallel to the
                        // rows. The previous screen is not replaced here, so it still holds the
                        // one saved in step 30.
                        final Section[] sectionObjects = new Section[selectedKind.sections.size()];
                        final Enumeration sections = selectedKind.sections.elements();
                        int n = 0;
                        while (sections.hasMoreElements()) {
                            sectionObjects[n] = (Section) sections.nextElement();
                            n++;
                        }
                        CryptoUtil.sort(sectionObjects, new ReverseStringOrder());
                        sectionIds = new String[sectionObjects.length];
                        final String[] sectionNames = new String[sectionObjects.length];
                        for (int j = 0; j < sectionObjects.length; j++) {
                            sectionNames[j] = sectionObjects[j].toString();
                            sectionIds[j] = sectionObjects[j].id;
                        }
                        final List list = new List(messages[52], List.IMPLICIT,
                                                   sectionNames, null);
                        list.addCommand(new Command(messages[97], Command.CANCEL, 1));
                        list.setCommandListener(MainController.getNavigator(owner));
                        display.setCurrent(list);
                        MainController.getCallback(owner).onLoaded();
                        break;
                    }
                }
                break;
            }
            case 32: {
                switch (action) {
                    case 0: {
                        MainController.getArticleView(owner).showMessage(
                                                  messages[98], -1, 7);
                        break;
                    }
                }
                break;
            }
            case 33: {
                switch (action) {
                    case 0: {
                        String message = messages[62] +
                                         " (" + MainController.getErrorCode(owner) +
                                         ")";
                        // Error 101 has its own message. Other codes show messages[62] with the
                        // number, so code 14 gives " (14)" at the end. onResponse sets 14 for no
                        // answer, 10 for an answer that is not bytes and 13 for a failure.
                        if (MainController.getErrorCode(owner) == 101) {
                            message = messages[103];
                        }
                        MainController.getArticleView(owner).showMessage(
                                                      message, 3, -1);
                        break;
                    }
                }
                break;
            }
            case 34: {
                switch (action) {
                    case 0: {
                        // Showing the login step clears earlier entries.
                        user = null;
                        pass = null;
                        subscribeFlag = null;
                        break;
                    }
                    case 1: {
                        Display.getDisplay(MainController.getMidlet(owner)).setCurrent(MainController.getPreviousScreen(owner));
                        break;
                    }
                }
                break;
            }
            case 35: {
                switch (action) {
                    case 0: {
                        Display.getDisplay(MainController.getMidlet(owner)).setCurrent(MainController.getPreviousScreen(owner));
                        MainController.getArticleView(owner).showMessage(messages[103],
                                                      3, -1);
                        break;
                    }
                    case 1: {
                        // Hiding shows the settings form again and saves the screen it covers.
                        final Display display = Display.getDisplay(MainController.getMidlet(owner));
                        MainController.setPreviousScreen(owner, display.getCurrent());
                        display.setCurrent(MainController.getSettingsForm(owner));
                        break;
                    }
                }
                break;
            }
            case 36: {
                switch (action) {
                    case 0: {
                        MainController.getArticleView(owner).showMessage(
                                                      messages[91], 3, -1);
                        break;
                    }
                }
                break;
            }
            case 37: {
                switch (action) {
                    case 0: {
                        String message = messages[81];
                        final int nickIndex;
                        // Example: "Hi [nick] x" with nick abc gives "Hi abc.", and without a nick
                        // "Hi."; any text after the marker is dropped.
                        if ((nickIndex = message.indexOf(" [nick]")) >= 0) {
                            if (nick != null && nick.length() > 0) {
                                message = message.substring(0, nickIndex + 1) + nick + ".";
                            } else {
                                message = message.substring(0, nickIndex) + ".";
                            }
                        }
                        MainController.getArticleView(owner).showMessage(
                                                      message, 3, -1);
                        break;
                    }
                }
                break;
            }
            case 38: {
                MainController.getArticleView(owner).showMessage(
                                          messages[45], 3, 1);
                break;
            }
            case 39: {
                // Marks readdefaults and notupdate and saves the settings. It then opens the
                // update link with si, cf, usid when known and req=update, as in
                // base?si=S&cf=H&usid=U&req=update. returnToGame and exitApp follow whether or not
                // openUrl succeeded.
                settings.put("readdefaults", "yes");
                settings.put("notupdate", "0");

                try {
                    MainController.getSettingsStore(owner).write(
                                                              CryptoUtil.encrypt(
                                                                                 MainController.getNavigator(owner).buildSettingsXml().getBytes(
                                                                                                               "UTF-8"), CryptoUtil.getKey()),
                                                              0);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                String url = settings.get("updatelink").toString();
                if (userId != null && userId.length() > 0) {
                    url = url + "?si=" +
                          (String) settings.get("sid") + "&cf=" +
                          (String) settings.get("handset") +
                          "&usid=" +
                          userId;
                    url += "&req=update";
                } else {
                    url = url + "?si=" +
                          (String) settings.get("sid") + "&cf=" +
                          (String) settings.get("handset");
                    url += "&req=update";
                }
                openUrl(url);
                MainController.getCallback(owner).returnToGame();
                MainController.getCallback(owner).exitApp();
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Handles the answer to an update request. Every failure records an error code and reloads
     * settings from the store.
     */
    public final void onResponse(
            final Object response) {
        MainController.sessionStart = System.currentTimeMillis();
        try {
            MainController.setErrorCode(owner, 0);
            if (response == null) {
                MainController.setErrorCode(owner, 14);
                MainController.readSettingsFromStore(owner);
            } else if (response instanceof byte[]) {
                byte[] data;
                // short answers are plain XML, longer ones are encrypted
                if (((data = (byte[]) response) != null) && (data.length < 1000)) {
                    // A short answer is tried as plain XML without writing its parts to their
                    // slots. If parsing throws, the bytes fall through to decryption.
                    try {
                        new String(data, "UTF-8");
                        loadConfig(data, false);
                        MainController.readSettingsFromStore(owner);
                        return;
                    } catch (Exception ignored) {
                        ignored.printStackTrace();
                    }
                }
                // The version is read before parsing so that a changed version can be detected
                // afterwards.
                data = CryptoUtil.decrypt(data, CryptoUtil.deriveKey(settings.get("secretkey").toString()));
                final String version = settings.get("version").toString();
                loadData(data, true, false);

                // An error element in the answer sends control back to the stored settings.
                if (MainController.getErrorCode(owner) > 0) {
                    MainController.readSettingsFromStore(owner);
                } else {
                    final boolean newVersion = !version.equals(settings.get("version"));
                    // Only now are the login entries committed: user and password become the
                    // stored credentials, and the new timestamp, if any, replaces the old one.
                    if (mode == 2) {
                        tqpLog = user;
                        tqpPassword = pass;
                        subscribed = subscribeFlag.equals("true");
                        if (newTimestamp != null) {
                            settings.put("timestamp", newTimestamp);
                        }
                    }
                    saveToStore();
                    MainController.markUpdated(owner);
                    // Slot 6 becomes "1" once, on the first successful update.
                    if (!MainController.isUpdatedBefore(owner)) {
                        MainController.getSettingsStore(owner).write("1", 6);
                        MainController.setUpdatedBefore(owner, true);
                    }
                    switch (mode) {
                        case 1: {
                            // In mode 1, a new version shows step 38. A first run on fresh
                            // defaults in state 2, not interrupted, returns straight to (1, 20).
                            // Anything else shows the first article at step 23.
                            if (newVersion) {
                                goToState(MainController.getState(owner), 38, true);
                            } else if (MainController.getState(owner) == 2 && MainController.isDefaultsLoaded(owner) && MainController.isFirstRun(owner) && !MainController.isInterrupted(owner)) {
                                goToState(1, 20, false);
                            } else {
                                goToState(MainController.getState(owner), 23, true);
                            }
                            break;
                        }
                        case 2: {
                            if (useAltPath) {
                                goToState(MainController.getState(owner), 36, true);
                            } else {
                                goToState(MainController.getState(owner), 37, true);
                            }
                            break;
                        }
                    }
                }
            } else {
                MainController.setErrorCode(owner, 10);
                MainController.readSettingsFromStore(owner);
            }

        } catch (Exception ex) {
            ex.printStackTrace();
            MainController.setErrorCode(owner, 13);
            MainController.readSettingsFromStore(owner);
        }
    }

    public final void onResume(final int state) {
        // A resume while the recommend form (state 5) is up drops the form and returns to state 1.
        if (MainController.getState(owner) == 5) {
            MainController.getNavigator(owner).goToState(1, 20, false);
        }
    }

}
