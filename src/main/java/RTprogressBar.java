/**
 * Progress bar that a caller may hand to DCTHB.setProgressBar.
 */
public class RTprogressBar extends javax.swing.JProgressBar {
}
