package melrarex.privacyprotector.microphoneblocker;

import melrarex.privacyprotector.microphoneblocker.utility.BasicActivity;

/**
 * Adds nothing of its own; all behaviour comes from BasicActivity.
 */
public class FirstActivity extends BasicActivity {
}
