/*
 * Drives a dial pad. Each digit label and its companion caption label append the same character to
 * the dial field, and a backspace icon or key trims it. Built with a FragmentController it acts as
 * a dialer and reports through the text filter whether the field holds text. Built with only a
 * ResourceBundle it runs in tone mode and also sends each pressed key to the client connector.
 * FXML must call initialize, which wires all handlers, before use; setNumber and getNumber share
 * selectedCallHistory.
 */
package m1project.fragments;

import java.net.URL;
import java.util.ResourceBundle;
import java.util.function.UnaryOperator;

import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;

import m1project.connector.ClientApplication;

import smile.cti.client.CallHistory;

public class NumpadController implements Initializable {

    private FragmentController fragmentController;
    /**
     * Set by setNumber and cleared when trimming empties the field; while it is set, getNumber
     * ignores the field text.
     */
    private CallHistory selectedCallHistory;
    /**
     * True only for the ResourceBundle constructor, where fragmentController stays null.
     */
    private boolean isToneMode = false;

    @FXML
    private ImageView fx_ivBackSpace;
    @FXML
    private TextField tf_Dial;
    @FXML
    private Label fx_1;
    @FXML
    private Label fx_11;
    @FXML
    private Label fx_2;
    @FXML
    private Label fx_21;
    @FXML
    private Label fx_3;
    @FXML
    private Label fx_31;
    @FXML
    private Label fx_4;
    @FXML
    private Label fx_41;
    @FXML
    private Label fx_5;
    @FXML
    private Label fx_51;
    @FXML
    private Label fx_6;
    @FXML
    private Label fx_61;
    @FXML
    private Label fx_7;
    @FXML
    private Label fx_71;
    @FXML
    private Label fx_8;
    @FXML
    private Label fx_81;
    @FXML
    private Label fx_9;
    @FXML
    private Label fx_91;
    @FXML
    private Label fx_10;
    @FXML
    private Label fx_110;
    @FXML
    private Label fx_0;
    @FXML
    private Label fx_01;
    @FXML
    private Label fx_12;
    @FXML
    private Label fx_121;
    /**
     * Bundle for the caption texts, taken from the FragmentController or passed in directly.
     */
    private ResourceBundle rb;

    /**
     * Dialer-mode constructor: the bundle is read from the controller, so the controller must not
     * be null.
     */
    public NumpadController(FragmentController fragmentContaroller) {
        this.fragmentController = fragmentContaroller;
        rb = fragmentController.getResource();
    }

    /**
     * Tone-mode constructor: with no FragmentController the text filter skips its callback, and
     * addCh also sends digits.
     */
    public NumpadController(ResourceBundle resources) {
        this.isToneMode = true;
        rb = resources;
    }

    /**
     * All handlers are wired first; then focus goes to the dial field so key presses reach its
     * backspace filter.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        init();
        tf_Dial.requestFocus();

    }

    /**
     * Null clears the field and the selection. Otherwise the field shows the party name while
     * getNumber returns the party number, e.g. an entry named Bob with number 555 shows "Bob" and
     * yields "555".
     */
    public void setNumber(CallHistory callHistory) {
        this.selectedCallHistory = callHistory;
        if (selectedCallHistory == null) {
            tf_Dial.setText("");
        } else {
            tf_Dial.setText(selectedCallHistory.getPartyName());
        }
    }

    /**
     * Digits appended after setNumber do not change the result until the selection is cleared by
     * trimming the field to empty or by setNumber(null).
     */
    public String getNumber() {
        if (selectedCallHistory != null) {
            return selectedCallHistory.getPartyNumber();
        } else {
            return tf_Dial.getText();
        }
    }

    private void init() {

        // When the cache has no such SVG the icon's image is left unchanged.
        Image img = ClientApplication.getInstance().getImageCache().getSvgImage("ic_clean.svg");
        if (img != null) {
            fx_ivBackSpace.setImage(img);
        }

        // Passes every change through unmodified. In dialer mode it tells the FragmentController
        // whether the text after the change is non-empty, e.g. typing a first digit into an empty
        // field passes true and deleting the last character passes false.
        UnaryOperator<TextFormatter.Change> changeFilter = change -> {
            if (fragmentController != null) {
                String newText = change.getControlNewText();
                fragmentController.setNumpadButton(!newText.isEmpty());
            }
            return change;
        };
        // No value converter and no default value; the formatter is used to install the change
        // filter on the field.
        final TextFormatter<Integer> textFormatter = new TextFormatter<>(null, null, changeFilter);
        tf_Dial.setTextFormatter(textFormatter);
        textFormatter.valueProperty().addListener((observable, oldValue, newValue) -> {
            System.out.println(newValue);
        });

        // Removes one character per click: "123" becomes "12". A field of one character or none is
        // cleared, and the selected history is dropped so getNumber falls back to the field text.
        // The caret is then put at the end.
        fx_ivBackSpace.addEventHandler(MouseEvent.MOUSE_CLICKED, new EventHandler<MouseEvent>() {

            @Override
            public void handle(MouseEvent event) {
                String text = tf_Dial.getText();
                if (text.length() > 1) {
                    text = text.substring(0, text.length() - 1);
                    tf_Dial.setText(text);
                } else {
                    tf_Dial.clear();
                    selectedCallHistory = null;
                }
                tf_Dial.positionCaret(tf_Dial.getText().length());
                event.consume();
            }
        });
        // Same trimming rule as the backspace icon. A filter that consumes the key runs before the
        // field's own backspace, so one press removes one character.
        tf_Dial.addEventFilter(KeyEvent.KEY_PRESSED, new EventHandler<KeyEvent>() {
            @Override
            public void handle(KeyEvent ke) {
                if (ke.getCode().equals(KeyCode.BACK_SPACE)) {
                    String text = tf_Dial.getText();
                    if (text.length() > 1) {
                        text = text.substring(0, text.length() - 1);
                        tf_Dial.setText(text);
                    } else {
                        tf_Dial.clear();
                        selectedCallHistory = null;
                    }
                    tf_Dial.positionCaret(tf_Dial.getText().length());
                    ke.consume();
                }
            }
        });

        // Each key has two clickable labels that append the same character, so a click on either
        // works. Consuming stops the click from bubbling to containers.
        fx_1.addEventHandler(MouseEvent.MOUSE_CLICKED, new EventHandler<MouseEvent>() {

            @Override
            public void handle(MouseEvent event) {
                addCh("1");
                event.consume();
            }
        });
        fx_11.addEventHandler(MouseEvent.MOUSE_CLICKED, new EventHandler<MouseEvent>() {

            @Override
            public void handle(MouseEvent event) {
                addCh("1");
                event.consume();
            }
        });

        fx_2.addEventHandler(MouseEvent.MOUSE_CLICKED, new EventHandler<MouseEvent>() {

            @Override
            public void handle(MouseEvent event) {
                addCh("2");
                event.consume();
            }
        });
        // For keys 2 to 9, the second label's text comes from the bundle.
        fx_21.setText(rb.getString("dialer_abc"));
        fx_21.addEventHandler(MouseEvent.MOUSE_CLICKED, new EventHandler<MouseEvent>() {

            @Override
            public void handle(MouseEvent event) {
                addCh("2");
                event.consume();
            }
        });

        fx_3.addEventHandler(MouseEvent.MOUSE_CLICKED, new EventHandler<MouseEvent>() {

            @Override
            public void handle(MouseEvent event) {
                addCh("3");
                event.consume();
            }
        });
        fx_31.setText(rb.getString("dialer_def"));
        fx_31.addEventHandler(MouseEvent.MOUSE_CLICKED, new EventHandler<MouseEvent>() {

            @Override
            public void handle(MouseEvent event) {
                addCh("3");
                event.consume();
            }
        });
        fx_4.addEventHandler(MouseEvent.MOUSE_CLICKED, new EventHandler<MouseEvent>() {

            @Override
            public void handle(MouseEvent event) {
                addCh("4");
                event.consume();
            }
        });
        fx_41.setText(rb.getString("dialer_ghi"));
        fx_41.addEventHandler(MouseEvent.MOUSE_CLICKED, new EventHandler<MouseEvent>() {

            @Override
            public void handle(MouseEvent event) {
                addCh("4");
                event.consume();
            }
        });
        fx_5.addEventHandler(MouseEvent.MOUSE_CLICKED, new EventHandler<MouseEvent>() {

            @Override
            public void handle(MouseEvent event) {
                addCh("5");
                event.consume();
            }
        });
        fx_51.setText(rb.getString("dialer_jkl"));
        fx_51.addEventHandler(MouseEvent.MOUSE_CLICKED, new EventHandler<MouseEvent>() {

            @Override
            public void handle(MouseEvent event) {
                addCh("5");
                event.consume();
            }
        });

        fx_6.addEventHandler(MouseEvent.MOUSE_CLICKED, new EventHandler<MouseEvent>() {

            @Override
            public void handle(MouseEvent event) {
                addCh("6");
                event.consume();
            }
        });
        fx_61.setText(rb.getString("dialer_mno"));
        fx_61.addEventHandler(MouseEvent.MOUSE_CLICKED, new EventHandler<MouseEvent>() {

            @Override
            public void handle(MouseEvent event) {
                addCh("6");
                event.consume();
            }
        });
        fx_7.addEventHandler(MouseEvent.MOUSE_CLICKED, new EventHandler<MouseEvent>() {

            @Override
            public void handle(MouseEvent event) {
                addCh("7");
                event.consume();
            }
        });
        fx_71.setText(rb.getString("dialer_pqrs"));
        fx_71.addEventHandler(MouseEvent.MOUSE_CLICKED, new EventHandler<MouseEvent>() {

            @Override
            public void handle(MouseEvent event) {
                addCh("7");
                event.consume();
            }
        });

        fx_8.addEventHandler(MouseEvent.MOUSE_CLICKED, new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent event) {
                addCh("8");
                event.consume();
            }
        });
        fx_81.setText(rb.getString("dialer_tuv"));
        fx_81.addEventHandler(MouseEvent.MOUSE_CLICKED, new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent event) {
                addCh("8");
                event.consume();
            }
        });
        fx_9.addEventHandler(MouseEvent.MOUSE_CLICKED, new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent event) {
                addCh("9");
                event.consume();
            }
        });
        fx_91.setText(rb.getString("dialer_wxyz"));
        fx_91.addEventHandler(MouseEvent.MOUSE_CLICKED, new EventHandler<MouseEvent>() {

            @Override
            public void handle(MouseEvent event) {
                addCh("9");
                event.consume();
            }
        });

        fx_0.addEventHandler(MouseEvent.MOUSE_CLICKED, new EventHandler<MouseEvent>() {

            @Override
            public void handle(MouseEvent event) {
                addCh("0");
                event.consume();
            }
        });
        // This second label of the 0 key appends "+" rather than "0".
        fx_01.addEventHandler(MouseEvent.MOUSE_CLICKED, new EventHandler<MouseEvent>() {

            @Override
            public void handle(MouseEvent event) {
                addCh("+");
                event.consume();
            }
        });

        // Both labels of this pair append "*".
        fx_10.addEventHandler(MouseEvent.MOUSE_CLICKED, new EventHandler<MouseEvent>() {

            @Override
            public void handle(MouseEvent event) {
                addCh("*");
                event.consume();
            }
        });
        fx_110.addEventHandler(MouseEvent.MOUSE_CLICKED, new EventHandler<MouseEvent>() {

            @Override
            public void handle(MouseEvent event) {
                addCh("*");
                event.consume();
            }
        });

        // Both labels of this pair append "#".
        fx_12.addEventHandler(MouseEvent.MOUSE_CLICKED, new EventHandler<MouseEvent>() {

            @Override
            public void handle(MouseEvent event) {
                addCh("#");
                event.consume();
            }
        });
        fx_121.addEventHandler(MouseEvent.MOUSE_CLICKED, new EventHandler<MouseEvent>() {

            @Override
            public void handle(MouseEvent event) {
                addCh("#");
                event.consume();
            }
        });

    }

    /**
     * Always appends at the end, whatever the caret position. In tone mode the same character is
     * also sent through the client connector, e.g. a click on 5 sends '5'.
     */
    private void addCh(String ch) {

        String text = tf_Dial.getText();
        tf_Dial.setText(text + ch);
        if (isToneMode) {
            ClientApplication.getInstance().getClientConnector().sendDigit(ch.toCharArray()[0]);
        }
    }
}
