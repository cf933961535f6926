package org.renvaren.app.lib.dictionary.parser.flex;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.renvaren.app.lib.dictionary.config.FieldConfig;
import org.renvaren.app.lib.dictionary.config.FieldConfigList;
import org.renvaren.app.lib.dictionary.config.FieldType;
import org.renvaren.app.lib.dictionary.lexicon.Lexicon;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Applies the FieldWorks dictionary configuration (a .fwdictconfig file in the
 * ConfigurationSettings folder beside the project file) to a lexicon read by FlexParser: notes
 * and custom fields switched off in the configuration are hidden, and its publications are added.
 */
public class FlexDictionaryConfigurationParser
{
	private static final String SETTINGS_FOLDER = "ConfigurationSettings";
	private static final String CONFIG_EXTENSION = ".fwdictconfig";
	private static final String LAYOUT_PROPERTY = "DictionaryPublicationLayout";

	/** FieldWorks note fields and the note types FlexParser gives them. */
	private static final Map<String, String> NOTE_TYPES = new HashMap<>();
	static {
		// Keys are the field attributes of ConfigurationItem elements; values are the note types
		// looked up in the field configuration list.
		NOTE_TYPES.put("GeneralNote", "general-note");
		NOTE_TYPES.put("LanguageNotes", "language");
		NOTE_TYPES.put("PhonologyNote", "phonology");
		NOTE_TYPES.put("SocioLinguisticsNote", "sociolinguistics");
		NOTE_TYPES.put("GrammarNote", "grammar");
		NOTE_TYPES.put("SemanticsNote", "semantics");
		NOTE_TYPES.put("EncyclopedicInfo", "encyclopedic");
		NOTE_TYPES.put("Restrictions", "restrictions");
		NOTE_TYPES.put("OcmCodes", "ocm-codes");
		NOTE_TYPES.put("LouwNidaCodes", "louw-nida-codes");
		NOTE_TYPES.put("EtymologyOS", "etymology");
	}

	/**
	 * Applies the configuration found beside the project file; without one nothing changes.
	 */
	public void apply(File projectFile, Lexicon lexicon) throws IOException
	{
		File configFile = findConfiguration(projectFile);
		if (configFile != null)
		{
			Document document = read(configFile);
			// Items apply in document order, so a later item for the same field overrides an
			// earlier one.
			applyItems(document.getElementsByTagName("ConfigurationItem"), lexicon.getConfig().getFieldConfigList());
			NodeList publications = document.getElementsByTagName("Publication");
			for (int i = 0; i < publications.getLength(); i++)
			{
				// Every Publication element anywhere in the document is added by its text content.
				lexicon.addPublicationName(publications.item(i).getTextContent());
			}
		}
	}

	private static void applyItems(NodeList items, FieldConfigList fields)
	{
		for (int i = 0; i < items.getLength(); i++)
		{
			Element item = (Element) items.item(i);
			String field = item.getAttribute("field");
			FieldConfig config = null;
			// The custom-field flag is tested first, so a custom field named like a note is looked
			// up only as a custom field.
			if ("true".equalsIgnoreCase(item.getAttribute("isCustomField")))
				config = fields.get(FieldType.CUSTOM_FIELD, field);
			else if (NOTE_TYPES.containsKey(field))
				config = fields.get(FieldType.NOTE, NOTE_TYPES.get(field));
			// Items without isEnabled leave the shown state unchanged; any value other than "true"
			// in any case hides the field.
			if (config != null && item.hasAttribute("isEnabled"))
				config.setShown("true".equalsIgnoreCase(item.getAttribute("isEnabled")));
		}
	}

	/**
	 * The configuration named by the project settings, else the first (by name) in the settings
	 * folder, or null.
	 */
	static File findConfiguration(File projectFile) throws IOException
	{
		File result = null;
		// The absolute file is used so that a bare relative project file name still has a parent
		// folder.
		File folder = new File(projectFile.getAbsoluteFile().getParentFile(), SETTINGS_FOLDER);
		if (folder.isDirectory())
		{
			List<Path> configs;
			// walk also searches subfolders. The try closes the stream, which holds open directory
			// handles.
			try (Stream<Path> paths = Files.walk(folder.toPath()))
			{
				configs = paths.filter(p -> p.getFileName().toString().endsWith(CONFIG_EXTENSION))
						.sorted().collect(Collectors.toList());
			}
			String chosen = getChosenLayoutName(new File(folder, "Settings.xml"));
			for (Path config : configs)
			{
				// A later file replaces the first only when its name equals the chosen name,
				// ignoring case. If several match, the last in sort order wins.
				if (result == null || config.getFileName().toString().equalsIgnoreCase(chosen))
					result = config.toFile();
			}
		}
		return result;
	}

	/** The file name of the layout the settings name, or "" when there is none. */
	private static String getChosenLayoutName(File settingsFile) throws IOException
	{
		String result = "";
		if (settingsFile.isFile())
		{
			NodeList properties = read(settingsFile).getElementsByTagName("Property");
			for (int i = 0; i < properties.getLength(); i++)
			{
				Element property = (Element) properties.item(i);
				// When the property appears more than once, the last one wins.
				if (LAYOUT_PROPERTY.equals(property.getAttribute("name")))
				{
					// Backslashes become slashes so that both path styles reduce to the file name,
					// e.g. "a\b\Main.fwdictconfig" gives "Main.fwdictconfig".
					String value = property.getAttribute("value").replace('\\', '/');
					result = value.substring(value.lastIndexOf('/') + 1);
				}
			}
		}
		return result;
	}

	private static Document read(File file) throws IOException
	{
		try
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// External entities and DTDs are not loaded, so only the file itself is read.
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			factory.setXIncludeAware(false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			return builder.parse(file);
		}
		catch (ParserConfigurationException | SAXException e)
		{
			// Parser errors are reported as IOException, so callers handle a single exception
			// type.
			throw new IOException("Could not read the FieldWorks dictionary configuration " + file.getName()
					+ ": " + e.getMessage(), e);
		}
	}
}
