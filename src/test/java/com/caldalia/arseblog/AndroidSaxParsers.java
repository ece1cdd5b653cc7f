package com.caldalia.arseblog;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;

/**
 * The platform's part for SAXParserFactory.newInstance(): Android's parsers report element local
 * names unless told otherwise (their reader keeps namespace processing on), the JDK's report them
 * empty. RSSHandler matches local names, so the tests' JVM gets parsers made the Android way.
 */
public class AndroidSaxParsers extends SAXParserFactory {

	private final SAXParserFactory jdk = SAXParserFactory.newDefaultInstance();

	public AndroidSaxParsers() {
		jdk.setNamespaceAware(true);
	}

	/** Used for SAXParserFactory.newInstance() from now on, in this JVM. */
	static void install() {
		System.setProperty("javax.xml.parsers.SAXParserFactory", AndroidSaxParsers.class.getName());
	}

	@Override
	public SAXParser newSAXParser() throws ParserConfigurationException, SAXException {
		return jdk.newSAXParser();
	}

	@Override
	public void setFeature(String name, boolean value)
			throws ParserConfigurationException, SAXNotRecognizedException, SAXNotSupportedException {
		jdk.setFeature(name, value);
	}

	@Override
	public boolean getFeature(String name)
			throws ParserConfigurationException, SAXNotRecognizedException, SAXNotSupportedException {
		return jdk.getFeature(name);
	}
}
