/*
 * Names the string keys and two integer codes that parts of the client use to tell each other what
 * happened. They are grouped by topic, from startup and sessions through contacts, messages,
 * transfers, calls and layout changes to in-text requests and screen keys. The class has only
 * fields, all static. Matching is by string value, so sender and receiver agree only when both use
 * the same constant or an equal string. Fields from BIG_SIZE to ACTION_BATTARY_OPTIMIZATION are
 * final; the rest are not, so any code can reassign them while running.
 */
package m1project.utils;

public class BroadcastContacts {
    /**
     * Most values start with "smile.uccproject." or "smile.ucclient.", and the prefix is part of
     * the key, so "smile.ucclient.onExit" and a "smile.uccproject.onExit" would be different keys.
     */
    public static String INIT_APPLICATION = "smile.uccproject.initApplication";
    public static String REGISTERED_APP = "smile.uccproject.registeredApp";
    public static String NOT_REGISTERED_APP = "smile.uccproject.notRegisteredApp";
    public static String START_LOGIN = "smile.ucclient.onStartLogin";
    public static String ON_EXIT = "smile.ucclient.onExit";

    public static String DATA_LOADED = "smile.uccproject.dataLoaded";
    public static String ALERT_MESSAGE = "smile.uccproject.alertMessage";

    public static String INIT_OK = "smile.uccproject.initOk";
    public static String PUSHSTARTED_INIT_OK = "smile.uccproject.pushStartedInitOk";
    public static String INIT_ERROR = "smile.uccproject.initError";

    public static String SESSION_LISTENER_SET = "smile.ucclient.sessionListenerSet";
    public static String SESSION_REMOVED = "smile.ucclient.sessionRemoved";
    public static String SESSION_CREATED = "smile.ucclient.sessionCreated";
    public static String SESSION_UPDATED = "smile.ucclient.sessionUpdated";
    /**
     * This key and LEAVE_SESSION add a ".listener." segment, so their values do not follow the
     * pattern of the other session keys.
     */
    public static String SESSIONS_EVENT = "smile.uccproject.listener.sessionEvent";
    public static String OPEN_SESSION = "smile.ucclient.openSession";
    public static String LEAVE_SESSION = "smile.uccproject.listener.leaveSession";
    public static String SESSION_CLEARE = "smile.ucclient.sessionCleare";
    public static String OPEN_SESSIONS_FRAGMENT = "smile.ucclient.openSessionsFragment";

    public static String STATE_CHANGED = "smile.ucclient.stateChanged";
    /**
     * The value, not the field name, is what gets compared, and here the value's last part is not
     * the field name, so a key must be taken from this field rather than retyped from its name.
     */
    public static String IMAGE_LOAD = "smile.ucclient.imadeLoad";

    public static String GIF_AVATAR_LOAD = "smile.ucclient.ifAvatarLoad";

    public static String CONTACT_IMAGE_CHANGED = "smile.ucclient.contactImageChanged";
    public static String CONTACT_STATUS__CHANGED = "smile.ucclient.contactStatusChanged";
    public static String CONTACT_REMOVED = "smile.ucclient.contactRemoved";
    public static String CONTACT_ADDED = "smile.ucclient.contactAdded";
    public static String PHONE_CONTACTS_UPDATED = "smile.ucclient.phoneContactUpdated";

    public static String SHOW_WAIT_LAYOUT = "smile.ucclient.showWaitLayout";
    public static String HIDE_WAIT_LAYOUT = "smile.ucclient.hideWaitLayout";

    /**
     * These three sit under "smile.ucclient.main.", one level deeper than the keys above.
     */
    public static String LINE_CONNECTED = "smile.ucclient.main.LineConnected";
    public static String LINE_DISCONNECTED = "smile.ucclient.main.LineDisConnected";
    public static String CALL_REPORT = "smile.ucclient.main.callReport";

    public static String RELOAD_PHONEBOOK_CONTACTS = "smile.ucclient.main.reloadPhoneBookContacts";
    public static String RELOAD_CONTACTS = "smile.ucclient.main.reloadContacts";

    public static String EXIT_DIALOG = "smile.ucclient.main.exitDialog";


    public static String ON_BACK_PRESSED = "smile.ucclient.onBackPressed";
    public static String CHECK_NEW_MESSAGES = "smile.ucclient.ocheckNewMessages";

    public static String FILE_LOADED = "smile.ucclient.fileLoaded";

    public static String MESSAGES_LOADED = "smile.ucclient.messagesLoaded";
    public static String MESSAGE_RECEIVED = "smile.ucclient.messageReceived";
    public static String MESSAGE_QUEUE_RECEIVED = "smile.ucclient.messageQueueReceived";
    public static String UPDATED_MESSAGE = "smile.ucclient.updatedMessage";
    public static String REMOVED_MESSAGE = "smile.ucclient.removedMessage";

    public static String TRANSFER_STARTED = "smile.ucclient.transferStarted";
    public static String TRANSFER_PROGRESS = "smile.ucclient.transferProgress";
    public static String TRANSFER_ENDED = "smile.ucclient.transferEnded";

    public static String ADD_HIDEN_MESSAGE = "smile.ucclient.addHidenMessage";
    public static String REMOVE_HIDEN_MESSAGE = "smile.ucclient.removeHidenMessage";

    public static String PUSH_CALL_DISCONNECTED = "smile.ucclient.disconnectedPushCall";
    public static String PUSH_CALL_CONNECTED = "smile.ucclient.connectedPushCall";

    public static String SIP_CRENENTIAL_STATE = "smile.uccproject.SipCredencials";

    public static String LOADING_PROGRESS_MESSAGE = "smile.uccproject.loadingProgressMessage";

    /**
     * The VideoCall keys carry the longest path, "smile.uccproject.activities.VideoCall.".
     */
    public static String VIDEOCALL_SWITCH_MICROPHONE = "smile.uccproject.activities.VideoCall.switchMicrophone";
    public static String VIDEOCALL_DISCONNECT= "smile.uccproject.activities.VideoCall.disconnectCall";
    public static String VIDEOCALL_REINIT_VIDEOPLAYER= "smile.uccproject.activities.VideoCall.reinitVideoPlayer";

    public static String GROUP_REMOVED = "smile.uccproject.GroupRemoved";
    public static String GROUP_UPDATED = "smile.uccproject.GroupUpdated";

    public static String REPAINT_CHAT_MESSAGE = "smile.ucclient.repaintChatMessage";
    public static String REPAINT_ORIGINATOR = "smile.ucclient.repaintOriginator";
    public static String LOCATION_IMAGE = "smile.ucclient.repaintLocationImage";


    /**
     * From here on the fields are final String or int constants, which Java copies at compile time
     * into each class that reads them, so a changed value takes effect there only after those
     * classes are recompiled.
     */
    public static final String BIG_SIZE = "smile.ucclient.setBigSize";

    public static final String ADD_CONTACT_LAYOUT = "smile.ucclient.addContactLayout";
    public static final String REMOVE_CONTACT_LAYOUT = "smile.ucclient.removeContactLayout";

    public static final String RELOAD_CALL_LAYOUT = "smile.ucclient.reloadCallLayout";
    public static final String ADD_CALL_LAYOUT = "smile.ucclient.addCallLayout";

    public static final String ADD_CODE_LAYOUT = "smile.ucclient.addCodeLayout";
    public static final String UPDATE_CODE_LAYOUT = "smile.ucclient.updateCodeLayout";
    public static final String REMOVE_CODE_LAYOUT = "smile.ucclient.removeCodeLayout";

    public static final String CALL_DROPPED = "smile.ucclient.callDropped";

    public static final String SEND_REGISTRATION_CODE = "smile.ucclient.sendRegistrationLayout";
    public static final String START_VIDEOTRANSMIT = "smile.ucclient.startVideoChanelTransmit";
    public static final String STOP_VIDEOTRANSMIT = "smile.ucclient.stopVideoChanelTransmit";
    /**
     * These two have no prefix and equal their own field names.
     */
    public static final String SPEACKERPHONE_OFF = "SPEACKERPHONE_OFF";
    public static final String SPEACKERPHONE_ON = "SPEACKERPHONE_ON";

    public static final String SET_LOCATION = "smile.ucclient.setLocation";
    public static final String LOCATION_PROVIDER = "smile.ucclient.locationProviderEnable";

    public static final String FIND_CONTACT_BY = "smile.ucclient.findContactBy";

    public static final String REFRESH_ALL = "smile.ucclient.refreshAll";

    public static final String HIDE_KEYBOARD = "smile.ucclient.hideKeyboard";

    public static final String WIFI_IS_ON = "smile.ucclient.wifiIsOn";
    public static final String WIFI_IS_OFF = "smile.ucclient.wifiIsOff";


    /**
     * The two codes are consecutive and distinct, 7575 and 7576, so a handler can tell them apart
     * with a plain int comparison.
     */
    public static final int ACTION_MANAGE_OVERLAY_PERMISSION = 7575;
    public static final int ACTION_BATTARY_OPTIMIZATION = 7576;


    /**
     * These begin with "#" instead of a dotted prefix. "#yourgeo" is also the start of
     * "#yourgeolocation", so a startsWith test on GEO_REQUEST would also match
     * GET_LOCATION_REQUEST, while an equals test keeps them apart. The two photo requests share
     * "#yourphoto" and differ only after the "$".
     */
    public static String GEO_REQUEST = "#yourgeo";
    public static String GEO_DISABLE = "#geodisabled";
    public static String CAM1_PHOTO_REQUEST = "#yourphoto$front";
    public static String CAM2_PHOTO_REQUEST = "#yourphoto$back";
    public static String GET_LOCATION_REQUEST = "#yourgeolocation";

    public static String PHONE_CONTACT_ACCEPTED = "smile.ucclient.phoneContactAccepted";

    /**
     * Short keys without prefix; activityIsNewInstance and activityNewInstance hold different
     * values, "activityIsNewInstance" and "activitNewInstance", so they never match each other.
     */
    public static String activityIsNewInstance = "activityIsNewInstance";
    public static String activityNewInstance = "activitNewInstance";
    public static String activityLogin = "activitLogin";
    public static String activityInitMainPane = "activitInitMainPane";
    public static String activityFragmentPane = "activityFragmentPane";

}
