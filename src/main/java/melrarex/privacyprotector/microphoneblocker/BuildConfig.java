package melrarex.privacyprotector.microphoneblocker;

public final class BuildConfig {
}
