package m1project.fragments;

import java.io.IOException;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Control;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

import m1project.connector.ClientApplication;
import m1project.utils.image.ImageCache;

import smile.cti.client.ContactInfo;
import smile.cti.client.FileInfo;
import smile.cti.client.MessageInfo;
import smile.cti.client.SessionInfo;

public class SessionsListViewCell extends ListCell<SessionInfo> {

    private FragmentController fragmentContaroller;
    private @FXML Label         fx_lbSessionName,
                                fx_lbLastMessage,
                                fx_lbLastMessageTime,
                                fx_lbNewMessages;

    private @FXML ImageView     fx_ivAvatar,
                                fx_ivState,
                                fx_ivMessageDelivery;

    private @FXML HBox          fx_RootPane,
                                fx_lbLastSessionMessage,
                                fx_hbSessionName;

    private @FXML VBox          fx_lbSession;
    private @FXML ImageView     fx_ivGroupAvatar;
    private @FXML StackPane     fx_spGroupAvatar;
    private FXMLLoader          mLLoader;
    private SessionInfo         sessionInfo;
    

    public SessionsListViewCell(FragmentController fragmentContaroller) {
        this.fragmentContaroller = fragmentContaroller;
    }

    public SessionInfo      getSessionInfo() {
        return sessionInfo;
    }
    
    @Override
    protected void updateItem(SessionInfo item, boolean empty) {
        // Tracks whatever item is passed in, including on empty updates, so getSessionInfo()
        // follows the cell's current content.
        sessionInfo = item;
        super.updateItem(item, empty);
        
        if(!empty && sessionInfo != null){
            // Cells are reused, so the same cell can be registered again for different sessions
            // over time.
            fragmentContaroller.putSessionCell(this);
            
            // The layout is loaded once per cell and its nodes are reused for later items. If
            // loading fails, the error is only printed and the @FXML fields stay null.
            if(mLLoader == null){
                mLLoader = new FXMLLoader(getClass().getResource("/resources/fxml/sessions_cell.fxml"));
                mLLoader.setController(this);

                try{
                    mLLoader.load();
                }
                catch(IOException e){
                    e.printStackTrace();
                }
            }


             /*
                * Выявляем изменния параметров сессии
             * */
            Platform.runLater(new Runnable() {
                @Override
                public void run() {
                    // This runs later on the FX thread and reads sessionInfo when it runs, not
                    // when it was posted, so a reused cell shows its latest item. nameChanged()
                    // returns true whenever sessionInfo is non-null, so the other setters run with
                    // it.
                    if(nameChanged()) {
                        setState();
                        setLastMessageStatus();
                        setLastMessage();
                        setNewCount();
                    }
                }
            });

            /*
                * Установка аватары
                * */
            Image img = ClientApplication.getInstance().getImageCache().getSessionAvatar(sessionInfo);
            fx_ivAvatar.setImage(img);
            // The group avatar view may be absent from the loaded layout.
            if(fx_ivGroupAvatar != null) {
                img = ClientApplication.getInstance().getImageCache().getDefaultGroupImage();
                fx_ivGroupAvatar.setImage(img);
            }
            
            // The cell is kept 20 px narrower than the list; for example, a 300 px list gives a
            // 280 px cell. The binding is replaced on every update.
            prefWidthProperty().bind(fragmentContaroller.getSessionListView().widthProperty().subtract(20));
            setMaxWidth(Control.USE_PREF_SIZE);
            setText(null);
            Platform.runLater(new Runnable() {
                @Override
                public void run() {
                    // The graphic is also set via runLater. Runnables execute in the order they
                    // are posted, so the most recent update, filled or empty, decides the final
                    // graphic.
                    setGraphic(fx_RootPane);
                }
            });
        }
        else{
            setText(null);

            Platform.runLater(new Runnable() {
                @Override
                public void run() {
                    setGraphic(null);
                }
            });
        }
    }
    
    public void updateAvatar(Image image){
        fx_ivAvatar.setImage(image);
        fx_ivAvatar.setManaged(true);
    }
    
    /**
     * A positive count shows the badge and hides the delivery icon; zero does the reverse. Nodes
     * stay managed while hidden, so their layout space is kept.
     */
    public void setNewCount(){
        if(sessionInfo.getNewMessagesCount() > 0){
            fx_lbNewMessages.setText(String.valueOf(sessionInfo.getNewMessagesCount()));
            fx_lbNewMessages.setVisible(true);
            fx_lbNewMessages.setManaged(true);
            if(fx_ivMessageDelivery.isVisible()){
                fx_ivMessageDelivery.setVisible(false);
                fx_ivMessageDelivery.setManaged(true);
            }
        }
        else{
            fx_lbNewMessages.setVisible(false);
            fx_lbNewMessages.setManaged(true);
            if(!fx_ivMessageDelivery.isVisible()){
                fx_ivMessageDelivery.setVisible(true);
                fx_ivMessageDelivery.setManaged(true);
            }
        }
        lastMessageVisibility();
    }

    public void setState(){
        // The presence icon is shown only for a session with exactly one party whose contact is
        // approved.
        if(!sessionInfo.getParties().isEmpty() && sessionInfo.getParties().size() < 2){
            ContactInfo contactInfo = sessionInfo.getParties().get(0);
            if(!ClientApplication.getInstance().isContactApproved(contactInfo)) {
               if(fx_ivState.isVisible()){
                    fx_ivState.setVisible(false);
                    fx_ivState.setManaged(true);
                } 
                return;
            }
            int state = contactInfo.getState();
            Image bm = ClientApplication.getInstance().getResourceOnLineStateSvg(state);
            if(bm != null){
                if(!fx_ivState.isVisible()){
                    fx_ivState.setVisible(true);
                    fx_ivState.setManaged(true);
                }
                fx_ivState.setImage(bm);
            }
            else{
                fx_ivState.setVisible(false);
                fx_ivState.setManaged(true);
            }
        }
        else{
            if(fx_ivState.isVisible()){
                fx_ivState.setVisible(false);
                fx_ivState.setManaged(true);
            }
        }
    }
    
    /**
     * fx_lbSession holds 1 child (name row) or 2 (name row plus last-message row).
     * fx_hbSessionName holds 2 children, or 3 with the group avatar at index 0. Adding and
     * removing by count makes repeated calls harmless.
     */
    private void lastMessageVisibility(){
        // When a last message exists, its content must be non-null here.
        boolean mode = (sessionInfo.getNewMessagesCount() > 0 ||
                    (sessionInfo.getLastMessage() != null &&  !sessionInfo.getLastMessage().getContent().isEmpty()));
        if(mode){
            if(fx_lbSession.getChildren().size() == 1){
                fx_lbSession.getChildren().add(fx_lbLastSessionMessage);
            }
        }
        else if((fx_lbNewMessages.isVisible() == false)){
            if(fx_lbSession.getChildren().size() == 2){
                fx_lbSession.getChildren().remove(fx_lbSession.getChildren().size()-1);
            }
        }
        if(sessionInfo.getParties().size() > 1 && 
                sessionInfo.getStatus() != -1 && 
                fx_spGroupAvatar != null){
            if(fx_hbSessionName.getChildren().size() == 2){
               fx_hbSessionName.getChildren().add(0, fx_spGroupAvatar);
            }
        }
        else if((fx_hbSessionName.getChildren().size() == 3)){
            fx_hbSessionName.getChildren().remove(0);
        }
    }
    
    /**
     * The first matching condition decides the text. Both labels are cleared first, so returning
     * early for a session without a last message leaves them empty.
     */
    public void setLastMessage(){
        ImageCache imageCache = ClientApplication.getInstance().getImageCache();
        fx_lbLastMessage.setText("");
        fx_lbLastMessageTime.setText("");
        String message = "";

        if(ClientApplication.getInstance().ifGroupSessionRemoved(sessionInfo)){
            message = fragmentContaroller.getResource().getString("group_removed");
        }
        else if(sessionInfo.getStatus() == SessionInfo.STATUS_BLOCKED_BY_PEER){
            message = fragmentContaroller.getResource().getString("contact_blocked_");
        }
        else if(ClientApplication.getInstance().ifContactWaitAuth(sessionInfo)){
            message = fragmentContaroller.getResource().getString("requestWaitingForAuth");
        }
        else if(ClientApplication.getInstance().ifContactRequested(sessionInfo)){
            message = fragmentContaroller.getResource().getString("requestAuth");
        }
        else if(ClientApplication.getInstance().ifContactBlocked(sessionInfo)){
            message = fragmentContaroller.getResource().getString("contact_blocked_");
        }
        else if(isRequestReject(sessionInfo)){
            message = fragmentContaroller.getResource().getString("requestRejected");
        }
        else if(sessionInfo.getStatus() == SessionInfo.STATUS_NOT_AUTHORIZED &&
                    sessionInfo.getPartyState() != -1 &&
                    sessionInfo.getStatus() != 3 &&
                    sessionInfo.getStatus() != SessionInfo.STATUS_GROUP &&
                    sessionInfo.getLastMessage() != null &&
                    sessionInfo.getLastMessage().getType() == MessageInfo.TYPE_REMOVED){
            message = fragmentContaroller.getResource().getString("session_message5");
        }
        else if(sessionInfo.getPartyState() == SessionInfo.PARTY_REMOVED){
            message = fragmentContaroller.getResource().getString("remove_from_conference");
        }
        else if(isRequestWithBlockDone(sessionInfo)){
            message = fragmentContaroller.getResource().getString("contact_blocked_");
        }
        else if (sessionInfo.getLastMessage() == null) {
            return;
        }
        else{

            // For type 8, status 5 with content "0" shows a missed call, status 5 with any other
            // content shows an incoming call, and every other status shows an outgoing call. The
            // time label gets this text, and the date below overwrites it unless the date lookup
            // throws.
            if (sessionInfo.getLastMessage().getType() == MessageInfo.TYPE_CALL) {
                Image bm = null;
                if (sessionInfo.getLastMessage().getStatus() == MessageInfo.STATUS_CALL_IN) {
                    if ("0".equals(sessionInfo.getLastMessage().getContent())) {
                        message = fragmentContaroller.getResource().getString("session_message3");
                        bm = imageCache.getSvgImage("arrow_missed_call.svg");
                    } else {
                        message = fragmentContaroller.getResource().getString("session_message1");
                        bm = imageCache.getSvgImage("arrow_incoming_call.svg");
                    }
                } else {
                    message = fragmentContaroller.getResource().getString("session_message2");
                    bm = imageCache.getSvgImage("arrow_outgoing_call.svg");
                }

                fx_ivMessageDelivery.setImage(bm);
                fx_ivMessageDelivery.setVisible(true);
                fx_ivMessageDelivery.setManaged(true);
                fx_lbLastMessageTime.setText(message);
            } else if (sessionInfo.getLastMessage().getType() == MessageInfo.TYPE_TYPING) {
                // In sessions with more than one party, the sender's name is put before the typing
                // text.
                message = fragmentContaroller.getResource().getString("chat_message_typing") + " ...";
                if(sessionInfo.getParties().size() > 1 &&
                        sessionInfo.getLastMessage() != null &&
                        sessionInfo.getLastMessage().getSenderId() != null){
                    ContactInfo contactInfo = ClientApplication.getInstance()
                                                    .getClientConnector().getContactInfo(sessionInfo.getLastMessage().getSenderId());
                    if(contactInfo != null){
                        message = contactInfo.toString() + " " + message;
                    }
                }
            } else if (sessionInfo.getLastMessage().getContent().equals("contact accepted") || sessionInfo.getLastMessage().getContent().startsWith("I have added you")) {
                if (sessionInfo.getStatus() == 1 ||
                        sessionInfo.getStatus() == 2) {
                    message = fragmentContaroller.getResource().getString("chat_accepted_message_");
                }
                else {
                    message = fragmentContaroller.getResource().getString("chat_accepted_message");
                }
            } else if (sessionInfo.getLastMessage().getContent().trim().startsWith("Hello! Please add me to your M1 contact list.")) {
                message = fragmentContaroller.getResource().getString("string.add_invite");
            } else {

                MessageInfo messageInfo = sessionInfo.getLastMessage();
                if (messageInfo != null) {
                    setLastMessageStatus();
                    message = messageInfo.getContent();

                    // Type 2 messages are cast to FileInfo. The checks run in order, so video wins
                    // over audio and audio wins over image when several flags are set.
                    if (messageInfo.getType() == MessageInfo.TYPE_FILE) {
                        if (((FileInfo)messageInfo).isImage()) {
                            message = fragmentContaroller.getResource().getString("last_message_image_1");
                        }
                        if (((FileInfo)messageInfo).isSound() || ((FileInfo)messageInfo).isAudio()) {
                            message = fragmentContaroller.getResource().getString("last_message_image_2");
                        }
                        if (((FileInfo)messageInfo).isVideo()){
                            message = fragmentContaroller.getResource().getString("last_message_image_3");
                        }
                    } else if (message.startsWith(ClientApplication.LOCATION_PREFIX)) {
                        message = fragmentContaroller.getResource().getString("my_location_is");
                    }

                    // In group sessions the sender is prefixed as "Name :text". A failed lookup is
                    // ignored, and the text is left without a prefix.
                    if(sessionInfo.getStatus() != SessionInfo.STATUS_NOT_AUTHORIZED &&
                            sessionInfo.getParties().size() > 1){
                        ContactInfo contactInfo = null;
                        try{
                            contactInfo = ClientApplication.getInstance()
                                    .getClientConnector().getContactInfo(messageInfo.getSenderId());
                            if(contactInfo != null){
                                message = contactInfo.toString() + " :" + message;
                            }
                        }
                        catch (Exception e){}
                    }
                }
            }
            // The last message time is converted to local time. Any failure is only logged, and
            // the time label keeps whatever it held before.
            try{
                String date = ClientApplication.getInstance().getDateWithMonthString(ClientApplication.getInstance()
                        .getClientConnector().getLocalTime(sessionInfo.getLastMessage().getTime()));
                fx_lbLastMessageTime.setText(date);
            }
            catch (Exception e){
                ClientApplication.errorToLog(e);
            }
        }

        // Only the first line is shown; for example, "Hi\nthere" becomes "Hi". An empty message
        // leaves the label as cleared above.
        if(message != null  && !message.isEmpty()){
            if(message.contains("\n")){
                int n = message.indexOf("\n");
                message = message.substring(0, n);
            }
            fx_lbLastMessage.setText(message);
        }
        fx_lbLastMessage.setManaged(true);
        lastMessageVisibility();
    }
    
    /**
     * Statuses 1 and 2 leave the delivery icon untouched. Status 0 shows one grey check, 3 shows
     * two grey checks, 4 shows two green checks, and any other status shows a clock.
     */
    public void setLastMessageStatus(){
        ImageCache imageCache = ClientApplication.getInstance().getImageCache();
        
        MessageInfo messageInfo = sessionInfo.getLastMessage();
        // getContent() must be non-null whenever a last message exists.
        if(messageInfo != null && !messageInfo.getContent().isEmpty()){
            if(messageInfo.getStatus() != MessageInfo.STATUS_RECEIVED && 
                    messageInfo.getStatus() != MessageInfo.STATUS_NEW){
                Image bm = null;
                if (messageInfo.getStatus() == MessageInfo.STATUS_SENT) {
                    bm = imageCache.getSvgImage("ic_status_check_one_grey.svg");
                }
                else if (messageInfo.getStatus() == MessageInfo.STATUS_READ) {
                    bm  = imageCache.getSvgImage("ic_status_check_two_green.svg");
                }
                else if (messageInfo.getStatus() == MessageInfo.STATUS_DELIVERED) {
                    bm  = imageCache.getSvgImage("ic_status_check_two_grey.svg");
                }
                else {
                    bm = imageCache.getSvgImage("ic_status_clock.svg");
                }

                if(bm != null){
                    fx_ivMessageDelivery.setImage(bm);
                    fx_ivMessageDelivery.setVisible(true);
                    fx_ivMessageDelivery.setManaged(true);
                }
            }
        }
        else{
            lastMessageVisibility();
        }
    }

    /**
     * This always sets the name label from toString() and returns true for a non-null session.
     */
    private boolean nameChanged() {
        if(sessionInfo == null)
            return false;

        String value = sessionInfo.toString();

        fx_lbSessionName.setText(value);
        return true;
    }

    private boolean isNotAuthorized(SessionInfo sessionInfo){
        return sessionInfo.getStatus() == SessionInfo.STATUS_NOT_AUTHORIZED
                || ClientApplication.getInstance().ifExternalSession(sessionInfo);
    }

    /**
     * True when the session status is 0 or 2, the first party is approved, and the last message is
     * type 4 with content equal to the current user's toString(). Null content counts as "".
     */
    private boolean isRequestWithBlockDone(SessionInfo sessionInfo){
        if(sessionInfo.getMessages() == null || sessionInfo.getMessages().isEmpty()){
            return false;
        }
        
        ContactInfo user = ClientApplication.getInstance().getClientConnector().getUserInfo(false);
        String content = sessionInfo.getLastMessage().getContent();
        if(content == null){
            content = "";
        }
        
        return (sessionInfo.getStatus() == SessionInfo.STATUS_REQUEST ||
                sessionInfo.getStatus() == SessionInfo.STATUS_GROUP) &&
                !sessionInfo.getParties().isEmpty() && 
                ClientApplication.getInstance().isContactApproved(sessionInfo.getParties().get(0)) &&
                sessionInfo.getLastMessage().getType() == MessageInfo.TYPE_REMOVED &&
                content.equals(user.toString());
    }
    
    /**
     * With messages, this needs status 0, 2 or 6, a first party with status 0, and a type-4 last
     * message naming the current user. Without messages, session status 0 and first party status 0
     * are enough.
     */
    private boolean isRequestReject(SessionInfo sessionInfo){
        if(sessionInfo.getMessages() != null && !sessionInfo.getMessages().isEmpty()){
            ContactInfo user = ClientApplication.getInstance().getClientConnector().getUserInfo(false);
            String content = sessionInfo.getLastMessage().getContent();

            return (sessionInfo.getStatus() == SessionInfo.STATUS_REQUEST ||
                    sessionInfo.getStatus() == SessionInfo.STATUS_GROUP ||
                    sessionInfo.getStatus() == SessionInfo.STATUS_REJECTED) &&
                    !sessionInfo.getParties().isEmpty() &&
                    sessionInfo.getParties().get(0).getStatus() == ContactInfo.STATUS_REJECTED &&
                    sessionInfo.getLastMessage().getType() == MessageInfo.TYPE_REMOVED &&
                    content.equals(user.toString());
        }
        else if(sessionInfo.getMessages() == null || sessionInfo.getMessages().isEmpty()){
                return (sessionInfo.getStatus() == SessionInfo.STATUS_REQUEST &&
                        !sessionInfo.getParties().isEmpty() &&
                        sessionInfo.getParties().get(0).getStatus() == ContactInfo.STATUS_REJECTED );
        }

        return false;
    }

}
