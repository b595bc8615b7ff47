/*
 * Holds the anchor priority list and minimum anchor count used when building selector paths. parse
 * keeps one static instance. The first call creates defaults of 1 and id, hint,
 * content_description, class_name. Later calls replace it only when the config has a non-empty
 * "selector" section.
 */
package app.selector;

import app.config.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public class SelectorSettings {

	public static SelectorSettings instance;

	public final List<String> anchors;

	public final int minimumAnchors;

	public SelectorSettings(
		final int minimumAnchors,
		final List<String> anchors) {

		this.minimumAnchors = minimumAnchors;
		this.anchors = anchors;
	}

	/**
	 * Read settings from the "selector" section of the config.
	 * The last read settings are kept and returned.
	 */
	public synchronized static SelectorSettings parse(final Config config) {

		if (SelectorSettings.instance == null) {
			SelectorSettings.instance =
				new SelectorSettings(
					1,
					Arrays.asList("id", "hint",
								  "content_description", "class_name"));
		}

		// A null or empty config, or one without that section, returns the previous settings
		// unchanged.
		if (config != null && !config.isEmpty()) {
			final Config section = config.getSection("selector");
			if (section != null && !section.isEmpty()) {
				// Not range-checked here; XPathBuilder rejects values below 1 when it optimizes by
				// anchors.
				final int minimumAnchorsInPath =
					section.getValue("minimumAnchorsInPath", 1);

				final Collection<String> anchorsPriority = section.getCollection("anchorsPriority",
								  Arrays.asList("id", "hint", "content_description",
												"class_name"));

				final ArrayList<String> lowerCaseAnchors = new ArrayList<>();

				for (String anchor : anchorsPriority) {
					lowerCaseAnchors.add(anchor.toLowerCase());
				}

				// Keeps class_name as a last fallback, so the list is never empty. Example: "ID",
				// "Hint" becomes id, hint, class_name.
				if (!lowerCaseAnchors.contains("class_name")) {
					lowerCaseAnchors.add("class_name");
				}

				SelectorSettings.instance =
					new SelectorSettings(
						minimumAnchorsInPath,
						lowerCaseAnchors);
			}
		}
		return SelectorSettings.instance;
	}

	public List<String> getAnchors() {
		return this.anchors;
	}

	public int getMinimumAnchors() {
		return this.minimumAnchors;
	}

	@Override
	public String toString() {
		return new StringBuilder("SelectorBuilderSettings{")
			.append("minimumAnchorsInPath=").append(minimumAnchors)
			.append(", anchors=").append(anchors)
			.append('}')
			.toString();
	}
}
