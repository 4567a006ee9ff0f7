package melrarex.privacyprotector.microphoneblocker;

import allaren.a.b.x.z.c.s.b.s.c.BaseActivity;

/**
 * Adds nothing of its own; all behaviour comes from BaseActivity.
 */
public class FirstActivity extends BaseActivity {
}
