// Stand-in for the client SDK's listener of phone-line states (smile.cti.client.LineEventListener).
package smile.cti.client;

public interface LineEventListener {
    void stateChanged(LineInfo line);
}
