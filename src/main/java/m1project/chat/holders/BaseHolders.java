/*
 * Static helpers that fill a chat message cell whose nodes come from an FXMLLoader's namespace,
 * looked up by fx_ id. bind sets the reply quote, the star marker and widths in the delivery box,
 * the delivery icon or sender avatar, the sender name, the text and the time. updateTimer and
 * updateDeliveryStatus refresh parts of a cell that is already bound. bindLocation renders a
 * location message as a map in a WebView, and createReplyPane builds the quote shown above a
 * reply. Where the code checks for null, nodes missing from a layout are skipped, so one method
 * can serve several cell layouts.
 */
package m1project.chat.holders;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.concurrent.Worker;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.web.WebView;

import m1project.chat.ChatListViewCell;
import m1project.chat.ChatListViewController;
import m1project.connector.ClientApplication;
import m1project.utils.image.ImageCache;

import smile.cti.client.ContactInfo;
import smile.cti.client.MessageInfo;
import smile.cti.client.SessionInfo;

public class BaseHolders {
    /**
     * mContent is the text to show and may differ from mItem's content. isRightSide selects the
     * outgoing layout, with its delivery icon, or the incoming one, with its avatar.
     */
    public static void bind(FXMLLoader mLLoader, ChatListViewCell chatListViewCell, SessionInfo sessionInfo, MessageInfo mItem, String mContent, boolean isRightSide, Label fx_lbSender) {
        // Each of these lookups is null when the loaded layout has no node with that id.
        ImageView fx_ivSender = (ImageView) mLLoader.getNamespace().get("fx_ivAvatar");
        ImageView fx_ivMessageDelivery = (ImageView) mLLoader.getNamespace().get("fx_ivMessageDelivery");
        BorderPane fx_bpOriginator = (BorderPane) mLLoader.getNamespace().get("fx_bpOriginator");
        Label fx_lbMessageTime = (Label) mLLoader.getNamespace().get("fx_lbMessageTime");
        Label fx_lbMessage = (Label) mLLoader.getNamespace().get("fx_lbMessage");
        BorderPane fx_BackPane = (BorderPane) mLLoader.getNamespace().get("fx_BackPane");
      // A reply starts with the quoted text between REPLY_LEFT and REPLY_RIGHT
      if (mContent != null && mContent.startsWith(ChatListViewController.REPLY_LEFT) && mContent.indexOf(ChatListViewController.REPLY_RIGHT) != -1) {

        // quote is the text between the end of REPLY_LEFT and the first REPLY_RIGHT. The text
        // shown below it starts after that REPLY_RIGHT.
        String quote = mContent.substring(ChatListViewController.REPLY_LEFT.length(),mContent.indexOf(ChatListViewController.REPLY_RIGHT));
        if(quote.length() == mContent.length() - ChatListViewController.REPLY_RIGHT.length())
            mContent = "";
        else
           mContent = mContent.substring(mContent.indexOf(ChatListViewController.REPLY_RIGHT) + ChatListViewController.REPLY_RIGHT.length());
        
        if (fx_BackPane != null) {
            BorderPane replyPane = createReplyPane(fx_BackPane, quote);
            fx_BackPane.setTop(replyPane);
            BorderPane.setAlignment(replyPane, Pos.CENTER_LEFT);

        }
    } else {
            // A reused cell may still hold a quote from its previous message, so the top is
            // cleared when the content is not a reply.
            if (fx_BackPane != null && fx_BackPane.getTop() != null) {
                fx_BackPane.setTop(null);
            }
    }
      // The star is inserted at index 0 only when the box has its base child count, two for
      // outgoing and one for incoming, so rebinding never adds a second star. Removal checks for
      // the same counts plus one. If the star image cannot be loaded, the children and width are
      // left as they were.
      HBox fx_hbDelivery = (HBox) mLLoader.getNamespace().get("fx_hbDelivery");
      if (fx_hbDelivery != null) {
          fx_hbDelivery.setMaxHeight(30D);
          // For example, an outgoing message with code 1 grows the box from 2 to 3 children and
          // widens it from 100 to 110. A later bind with another code removes child 0 and sets the
          // width back to 100. Incoming widths are 100 and 90.
          if (mItem.getCode() == 1) {
              ImageView imageView = new ImageView();
              Image image = ClientApplication.getInstance().getImageCache().getSvgImage("ic_star_orange_16.svg");
              if (image != null) {
                  imageView.setImage(image);
                  if (isRightSide) {
                    if (fx_hbDelivery.getChildren().size() == 2) fx_hbDelivery.getChildren().add(0, imageView);
                      fx_hbDelivery.setMaxWidth(110D);
                      fx_hbDelivery.setPrefWidth(110D);
                  } else {
                    if (fx_hbDelivery.getChildren().size() == 1) fx_hbDelivery.getChildren().add(0, imageView);
                      fx_hbDelivery.setMaxWidth(100D);
                      fx_hbDelivery.setPrefWidth(100D);
                  }
              }
          } else {
              if (isRightSide) {
                  if (fx_hbDelivery.getChildren().size() == 3) fx_hbDelivery.getChildren().remove(0);
                  fx_hbDelivery.setMaxWidth(100D);
                  fx_hbDelivery.setPrefWidth(100D);
              } else {
                  if (fx_hbDelivery.getChildren().size() == 2) fx_hbDelivery.getChildren().remove(0);
                  fx_hbDelivery.setMaxWidth(90D);
                  fx_hbDelivery.setPrefWidth(90D);
              }
          }
      }
        if (isRightSide) {
        if(mItem.getLifetime()>0)
        {
         
         }
         // Outgoing messages show a delivery icon instead of an avatar.
         updateDeliveryStatus(mLLoader, mItem);
        } else {
            ContactInfo contactInfo = ClientApplication.getInstance().getClientConnector().getContact(mItem.getSenderId());
        if(mItem.getLifetime()>0)
        {
        }
            try {
                // The avatar is shown only when isSamePreviousItem is false, and hidden otherwise.
                // An unknown sender gets the default contact image, and any error is logged
                // without stopping the bind.
                if (fx_ivSender != null && !chatListViewCell.isSamePreviousItem()) {
                    Image avatar = contactInfo != null ? ClientApplication.getInstance().getImageCache().getContactAvatar(contactInfo)
                            : ClientApplication.getInstance().getImageCache().getDefaultContactImage();
                    fx_ivSender.setImage(avatar);
                    if (!fx_ivSender.isVisible())
                        fx_ivSender.setVisible(true);
                } else {
                    if (fx_ivSender != null && fx_ivSender.isVisible())
                        fx_ivSender.setVisible(false);
                }
            } catch (Exception e) {
                ClientApplication.errorToLog(e);
            }
        }
        if (fx_lbMessage != null) {
            // The sender name appears only in sessions with more than one party and for statuses
            // other than 0, 3 and 4, and of a known contact; a name left from an earlier bind goes.
            if (fx_lbSender != null && fx_lbSender.getParent() instanceof BorderPane)
                ((BorderPane) fx_lbSender.getParent()).setTop(null);
            // The label goes into the top of fx_bpMessage, so a layout without that node never
            // shows a name.
            if(sessionInfo.getParties().size() > 1 && mItem.getStatus() != MessageInfo.STATUS_SENT && mItem.getStatus() != MessageInfo.STATUS_DELIVERED
                    && mItem.getStatus() != MessageInfo.STATUS_READ ) {
                ContactInfo contactInfo = ClientApplication.getInstance().getClientConnector().getContact(mItem.getSenderId());
                System.err.println("mItem.getSenderId()="+mItem.getSenderId()+" contactInfo="+contactInfo+" fx_lbSender="+fx_lbSender);
              if(fx_lbSender!=null) {
                  BorderPane fx_bpMessage = (BorderPane) mLLoader.getNamespace().get("fx_bpMessage");
                  if (fx_bpMessage != null) {
                      if (sessionInfo.getParties().size() < 2) {
                          fx_bpMessage.setTop(null);
                      } else if (contactInfo != null) {
                          fx_bpMessage.setTop(fx_lbSender);
                          fx_lbSender.setText(contactInfo.getName());
                      }
                  }
              }
           }
            // Set whichever branch ran above, so a reply with nothing after its quote shows an
            // empty label.
            fx_lbMessage.setText(mContent);
        }
        // A message with a lifetime shows the time left, expiry minus now in milliseconds, instead
        // of its send time. A failure while formatting the send time leaves the label's previous
        // text.
        if(mItem .getLifetime() > 0)
                fx_lbMessageTime.setText(ClientApplication.getInstance().getLifeTimeString((mItem .getExpired() -System.currentTimeMillis())));
        else
        {
            try {
                fx_lbMessageTime.setText(ClientApplication.getInstance().getDateHString(ClientApplication.getInstance().getClientConnector().getLocalTime(mItem .getTime())));
            } catch (Exception e) {
                
            }
        }
    }

    /**
     * Refreshes only the time left of an expiring message in an already bound cell; other messages
     * keep their send time. The cell's message must be non-null.
     */
    public static void updateTimer(FXMLLoader mLLoader, ChatListViewCell chatListViewCell) {
        Label fx_lbMessageTime = (Label) mLLoader.getNamespace().get("fx_lbMessageTime");
        MessageInfo mItem = chatListViewCell.getMessageInfo();
            if (mItem.getLifetime() > 0) {
                    fx_lbMessageTime.setText(ClientApplication.getInstance().getLifeTimeString((mItem.getExpired() - System.currentTimeMillis())));
            }
    }

    /**
     * Maps SENT to one grey check, DELIVERED to two grey checks, READ to two green checks, and any
     * other status to a clock. A layout without the icon is left untouched.
     */
    public static void updateDeliveryStatus(FXMLLoader mLLoader, MessageInfo mItem) {
        ImageView fx_ivMessageDelivery = (ImageView) mLLoader.getNamespace().get("fx_ivMessageDelivery");
        if(fx_ivMessageDelivery==null)
            return ;
        Image statusImage;

                if (mItem.getStatus() == MessageInfo.STATUS_SENT)
                    statusImage = ClientApplication.getInstance().getImageCache().getSvgImage("ic_status_check_one_grey.svg", true);
                else if (mItem.getStatus() == MessageInfo.STATUS_READ)
                    statusImage = ClientApplication.getInstance().getImageCache().getSvgImage("ic_status_check_two_green.svg", true);
                else if (mItem.getStatus() == MessageInfo.STATUS_DELIVERED)
                    statusImage = ClientApplication.getInstance().getImageCache().getSvgImage("ic_status_check_two_grey.svg", true);
                else
                    statusImage = ClientApplication.getInstance().getImageCache().getSvgImage("ic_status_clock.svg", true);
                
        fx_ivMessageDelivery.setImage(statusImage);
        fx_ivMessageDelivery.setManaged(true);
            }

    public static void bindFile(FXMLLoader mLLoader, ChatListViewCell chatListViewCell, MessageInfo messageInfo,boolean isRightSide) {


    }

    /**
     * Only content starting with LOCATION_PREFIX is drawn. The map view must exist in the layout,
     * and it is sized to a square of maxImageSide.
     */
    public static void bindLocation(FXMLLoader mLLoader, ChatListViewCell chatListViewCell, MessageInfo messageInfo,boolean isRightSide) {
        
        
        
        WebView fx_wvMap = (WebView )mLLoader.getNamespace().get("fx_wvMap");
        fx_wvMap.setPrefHeight(ImageCache.maxImageSide);
        fx_wvMap.setPrefWidth(ImageCache.maxImageSide);
        
        String location=messageInfo.getContent();
        if (location.startsWith(ClientApplication.LOCATION_PREFIX)) {
            // Keeps the text after the last slash, so content ending in /48.85,2.35 gives loc
            // 48.85,2.35, which becomes the map centre.
            location = location.substring(location.lastIndexOf("/") + 1);
            System.out.println("bindLocation loc=" + location);
            final String loc = location;
            // loc is inserted into the page script, so only plain "lat,lng" coordinates are accepted
            if (!loc.matches("\\s*-?\\d+(\\.\\d+)?\\s*,\\s*-?\\d+(\\.\\d+)?\\s*")) {
                return;
            }


            // The page centres a map on loc at zoom 9, with a circle marker that follows the
            // centre while the map is dragged. updateJavaFX records the centre, bounds, heading
            // and zoom on document.
            final String htmlPage = ""
            
 + "<!DOCTYPE html>\n"
 + "<html>\n"
 + "  <head>\n"
 + "    <meta name=\"viewport\" content=\"initial-scale=1.0, user-scalable=no\" />\n"
 + "    <style type=\"text/css\">\n"
 + "      html { height: 100% }\n"
 + "      body { height: 100%; margin: 0; padding: 0 }\n"
 + "      #map-canvas { height: 100% }\n"
 + "    </style>\n"
 + "    <script type=\"text/javascript\"\n"
 + "      src=\"https://maps.googleapis.com/maps/api/js?key=YOUR_API_KEY&sensor=false\">\n"
 + "    </script>\n"
 + "    <script type=\"text/javascript\">\n"
 + "function moveToLocation(lat, lng){\n"
 + "    var center = new google.maps.LatLng(lat, lng);\n"
 + "    // using global variable:\n"
 + "    document.map.panTo(center);\n"
 + "}"
 + "function initialize() {"
 + "var latlng = new google.maps.LatLng("+loc+");\n"
 + "var myOptions = {\n"
 + "  zoom: 9,\n"
 + "  center: latlng,\n"
 + "  mapTypeControl: true,\n"
 + "  navigationControl: true,\n"
 + "  streetViewControl: true,\n"
 + "  backgroundColor: \"#FFFFFF\"\n"
 + "};\n"

 + "document.geocoder = new google.maps.Geocoder();\n"
 + "document.map = new google.maps.Map(document.getElementById(\"map_canvas\"),myOptions);\n"

 + "document.marker = new google.maps.Marker({\n"
 + "    position: document.map.getCenter(),\n"
 + "    icon: {\n"
 + "      path: google.maps.SymbolPath.CIRCLE,\n"
 + "      scale: 5\n"
 + "    },\n"
 + "    map: document.map\n"
 + "  });"
 + "google.maps.event.addListener(document.map, 'drag', function() { document.marker.setPosition(document.map.getCenter()); } );"
 + "}"
 + "document.updateJavaFX = function updateJavaFX() {\n"
 + "    document.currentCenter  = document.map.getCenter();\n"
 + "    document.currentBounds  = document.map.getBounds();\n"
 + "    document.currentHeading = document.map.getHeading();\n"
 + "    document.currentZoom    = document.map.getZoom();\n"
 + "    document.marker.setPosition(document.currentCenter);\n"
 + "}"
 + "    </script>\n"
 + "  </head>\n"
 + " <body onload=\"initialize()\">\n"
 + "    <div id=\"map_canvas\" style=\"width:100%; height:100%\"></div>\n"
 + " </body></html>";
            fx_wvMap.getEngine().getLoadWorker().stateProperty().addListener(new ChangeListener<Worker.State>() {
                @Override
                public void changed(ObservableValue<? extends Worker.State> observable, Worker.State oldState, Worker.State newState) {
                    if(newState==Worker.State.SUCCEEDED){
                    }
                }
            });
            // The page is loaded on a later UI pulse through runLater, after bindLocation has
            // returned.
            Platform.runLater(new Runnable() {
                @Override
                public void run() {
                    fx_wvMap.getEngine().loadContent(htmlPage);
                }
            });
        }
    }
    
    
    /**
     * Loads a fresh reply pane on each call and binds its maximum and preferred width to node's
     * width, so the quote stays as wide as the message. On a load failure the trace is printed and
     * null is returned.
     */
    private static BorderPane createReplyPane(Pane node, String text) {
        try {
            FXMLLoader loader = new FXMLLoader(ClientApplication.getInstance().getClass().getResource("/resources/fxml/chat/reply_mess.fxml"));
            BorderPane fx_ReplyPane = loader.load();
            Label label = (Label) loader.getNamespace().get("fx_Reply_Message");
            fx_ReplyPane.maxWidthProperty().bind(node.widthProperty());
            fx_ReplyPane.prefWidthProperty().bind(node.widthProperty());
            label.setText(text);
            return fx_ReplyPane;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }
    
}
