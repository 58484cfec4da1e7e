/*
 * Small working replacement for the jtpl template engine class of the same name, written from the
 * calls in BusinessDetailActivity, SponsorActivity, SessionDetailActivity, PersonDetailActivity
 * and TwitterActivity. The library is not served by any registry, so the build compiles this
 * instead.
 */
package net.sf.jtpl;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fills a template text. Variables are written {NAME}; blocks are written
 * <!-- BEGIN: name --> ... <!-- END: name --> and may nest. parse("main") or parse("main.row")
 * appends the block's text, with the variables assigned so far and the output of its parsed
 * sub-blocks, to the output of its parent. Values go in as they are, without escaping; a variable
 * never assigned becomes empty.
 */
public class Template {
	private static final Pattern BLOCK = Pattern.compile(
			"<!--\\s*BEGIN:\\s*([\\w.-]+)\\s*-->(.*?)<!--\\s*END:\\s*\\1\\s*-->", Pattern.DOTALL);
	private static final Pattern VARIABLE = Pattern.compile("\\{([\\w.-]+)\\}");

	// text of each block by its path, with each sub-block replaced by a {_BLOCK_.path} mark
	private final Map<String, String> blocks = new HashMap<String, String>();
	// parsed output of each block not yet used by its parent
	private final Map<String, StringBuilder> parsed = new HashMap<String, StringBuilder>();
	private final Map<String, String> vars = new HashMap<String, String>();

	public Template(String templateSource) {
		readBlocks(templateSource, "");
	}

	private String readBlocks(String text, String parentPath) {
		Matcher m = BLOCK.matcher(text);
		StringBuffer rest = new StringBuffer();
		while (m.find()) {
			String path = parentPath.length() == 0 ? m.group(1) : parentPath + "." + m.group(1);
			blocks.put(path, readBlocks(m.group(2), path));
			m.appendReplacement(rest, Matcher.quoteReplacement("{_BLOCK_." + path + "}"));
		}
		m.appendTail(rest);
		return rest.toString();
	}

	public Template assign(String varName, String varData) {
		vars.put(varName, varData != null ? varData : "");
		return this;
	}

	/**
	 * Throws IllegalArgumentException when the template has no such block.
	 */
	public Template parse(String blockName) {
		String text = blocks.get(blockName);
		if (text == null)
			throw new IllegalArgumentException("no block " + blockName);
		Matcher m = VARIABLE.matcher(text);
		StringBuffer out = new StringBuffer();
		while (m.find()) {
			String name = m.group(1);
			String value;
			if (name.startsWith("_BLOCK_.")) {
				StringBuilder sub = parsed.remove(name.substring(8));
				value = sub != null ? sub.toString() : "";
			} else {
				value = vars.get(name);
				if (value == null)
					value = "";
			}
			m.appendReplacement(out, Matcher.quoteReplacement(value));
		}
		m.appendTail(out);
		StringBuilder sb = parsed.get(blockName);
		if (sb == null) {
			sb = new StringBuilder();
			parsed.put(blockName, sb);
		}
		sb.append(out);
		return this;
	}

	/**
	 * Throws IllegalStateException when "main" has not been parsed.
	 */
	public String out() {
		StringBuilder main = parsed.get("main");
		if (main == null)
			throw new IllegalStateException("block main has not been parsed");
		return main.toString();
	}
}
