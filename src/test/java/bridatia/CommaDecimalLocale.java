package bridatia;

import java.util.Locale;

import org.junit.jupiter.api.extension.AfterEachCallback;
import org.junit.jupiter.api.extension.BeforeEachCallback;
import org.junit.jupiter.api.extension.ExtensionContext;

/**
 * Runs each test under a default locale whose decimal separator is a comma, as on many users'
 * machines; the files the model reads take a point in any locale.
 */
public class CommaDecimalLocale implements BeforeEachCallback, AfterEachCallback {

	private Locale saved;

	@Override
	public void beforeEach(ExtensionContext context) {
		// The default locale is JVM-wide, so it is saved here and put back after each test.
		saved = Locale.getDefault();
		// Germany writes decimals with a comma, so locale-dependent formatting would give 0,5
		// rather than 0.5.
		Locale.setDefault(Locale.GERMANY);
	}

	@Override
	public void afterEach(ExtensionContext context) {
		Locale.setDefault(saved);
	}
}
