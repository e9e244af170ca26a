package topk.importer.gov;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

/**
 * Modal login dialog of the importers: asks for the database user, password, host and service id
 * and for the directory of the source files. The constructor shows the dialog and returns once it
 * is closed; isOK tells whether it was confirmed with OK.
 */
public class LoginDialog extends JDialog
{
  /**
   * The dialog reads these five fields only after it closes, through the getters below.
   */
  private JTextField user = new JTextField(20);
  private JPasswordField password = new JPasswordField(20);
  private JTextField host = new JTextField(20);
  private JTextField sid = new JTextField(20);
  private JTextField sourcesDir = new JTextField(20);
  private JButton ok = new JButton("OK");
  private JButton cancel = new JButton("Cancel");
  /**
   * Stays false unless OK is pressed, so closing the window or pressing Cancel both read as not
   * confirmed.
   */
  private boolean isOK = false;

  /**
   * Builds and shows the dialog; returns when OK or Cancel is pressed or the window is closed,
   * which counts as Cancel.
   */
  public LoginDialog()
  {
    // A modal dialog with no owner frame: setVisible(true) at the end blocks this constructor
    // until dispose is called.
    super((Frame) null, "Login", true);

    JPanel fields = new JPanel(new GridLayout(5, 2, 5, 5));
    fields.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
    fields.add(new JLabel("User"));
    fields.add(user);
    fields.add(new JLabel("Password"));
    fields.add(password);
    fields.add(new JLabel("Host"));
    fields.add(host);
    fields.add(new JLabel("Service id"));
    fields.add(sid);
    fields.add(new JLabel("Sources directory"));
    fields.add(sourcesDir);

    ActionListener close = new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        // OK and Cancel share this listener; only the source tells them apart.
        isOK = e.getSource() == ok;
        dispose();
      }
    };
    ok.addActionListener(close);
    cancel.addActionListener(close);
    JPanel buttons = new JPanel();
    buttons.add(ok);
    buttons.add(cancel);

    getContentPane().add(fields, BorderLayout.CENTER);
    getContentPane().add(buttons, BorderLayout.SOUTH);
    // Enter in any field confirms, as if OK were pressed.
    getRootPane().setDefaultButton(ok);
    // Closing the window disposes without touching isOK, which ends the blocking setVisible call.
    setDefaultCloseOperation(DISPOSE_ON_CLOSE);
    pack();
    setLocationRelativeTo(null);
    // Must stay last: nothing after it runs until the dialog is closed.
    setVisible(true);
  }

  /**
   * True if the dialog was closed with OK.
   */
  public boolean isOK()
  {
    return isOK;
  }

  /**
   * The user entered.
   */
  public String getUser()
  {
    return user.getText();
  }

  /**
   * The password entered.
   */
  public String getPassword()
  {
    // JPasswordField hands out a char array; it is turned into a String for the caller.
    return new String(password.getPassword());
  }

  /**
   * The database host entered.
   */
  public String getHost()
  {
    return host.getText();
  }

  /**
   * The service id entered.
   */
  public String getSID()
  {
    return sid.getText();
  }

  /**
   * The directory of the source files entered.
   */
  public String getSourcesDir()
  {
    return sourcesDir.getText();
  }
}
