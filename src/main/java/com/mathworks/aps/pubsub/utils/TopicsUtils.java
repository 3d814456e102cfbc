package com.mathworks.aps.pubsub.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Utility methods for topics manipulation and comparison.
 *
 */
public class TopicsUtils {

	/**
	 * Regular expression Java pattern of valid topics
	 * 
	 * <b>Specification:</b><br>
	 * Valid topics consist of one or more elements, each preceded by a '/'.
	 * Elements may not contain '/' or '*'.<br>
	 * A trailing '/*' or '/**' is used to specify subscription for a set of objects.
	 * <i>A single '*' refers to a single topic element, a '**' refers to
	 * all 'decendents'. A wildcard can appear only once, at the end of a valid topic.
	 * <ul>
	 * <li> /Cat -> (true)
	 * <li> /Cat/Bow -> (true)
	 * <li> /Cat/* -> (true)
	 * <li> /Cat/** -> (true)
	 * <li> /* -> (true)
	 * <li> /** -> (true)
	 * <li> Cat -> (false) missing leading '/'
	 * <li> /Cat/ -> (false) invalid tree structure
	 * <li> /Cat/*** -> (false) invalid tree structure
	 * </ul>
	 * 
	 */
	public final static Pattern topicPattern = Pattern
			.compile("/\\*|/\\*\\*|((/([^/\\*])+)+)((/\\*|/\\*\\*)?)");

	/**
	 * Test if a given topic string is valid topic
	 * 
	 * @param topic to test if valid
	 * @return <b>true</b> if string value <i>topic</i> is a valid topic,
	 *         otherwise <b>false</b>
	 */
	public static boolean isValidTopic(String topic) {

		// null value is invalid
		if (topic == null) {
			return false;
		}

		Matcher m = topicPattern.matcher(topic);
		// matches() requires the whole string to fit the pattern, so "", "/" and "/Cat/" are
		// rejected.
		return m.matches();
	}

	/**
	 * Test if given topic string values are equal or is some pattern of one is
	 * a sub topic of the other topic. The parameters are validated prior to
	 * attempting the match operation.
	 * 
	 * @param topic1 first topic
	 * @param topic2 second topic
	 * @return <b>true</b> if both topics can be used for the same logical
	 *         location, otherwise <b>false</b>
	 * @throws IllegalArgumentException if either topic is invalid
	 */
	public static boolean matches(String topic1, String topic2) {

		// Validation is on, so a null or invalid topic throws IllegalArgumentException.
		return matches(topic1, topic2, true);
	}

	/**
	 * Test if given topic string values are equal or is some pattern of one is
	 * a sub topic of the other topic. The parameters are validated prior to
	 * attempting the match operation based on boolean parameter.
	 * 
	 * @param topic1 first topic
	 * @param topic2 second topic
	 * @param validateTopics
	 *            Initiate a test if specified topic strings represent valid
	 *            topics prio to matching algorithm
	 * @return <b>true</b> if both topics can be used for the same logical
	 *         location, otherwise <b>false</b>
	 * @throws IllegalArgumentException if validation is requested and either topic is invalid
	 */
	public static boolean matches(String topic1, String topic2,
			boolean validateTopics) {

		if (validateTopics) {
			if (!isValidTopic(topic1)) {
				throw new IllegalArgumentException("Invalid topic1 : ["
						+ topic1 + "]");
			}

			if (!isValidTopic(topic2)) {
				throw new IllegalArgumentException("Invalid topic2 : ["
						+ topic2 + "]");
			}
		}

		// Ordering by length lets each case below strip the wildcard from a known side. On equal
		// length, topic1 stays as shorter.
		String shorter = topic1;
		String longer = topic2;
		if (topic1.length() > topic2.length()) {
			shorter = topic2;
			longer = topic1;
		}

		/*
		 * Type: 0 - exact topic 1 - exact topic + * 
		 * 2 - a topic + ** 
		 */
		int shorterWildCards = 0;
		// Index 0 of a valid topic is always '/', so any '*' found is the trailing wildcard. These
		// checks rely on that form when validation is off.
		if (shorter.lastIndexOf("**") > 0) {
			// contains (**)
			shorterWildCards = 2;
		} else if (shorter.lastIndexOf("*") > 0) {
			// contains (*)
			shorterWildCards = 1;
		}

		/*
		 * Type: 0 - exact topic 
		 * 		 1 - exact topic + * 
		 * 		 2 - exact topic + **
		 * 
		 */
		int longerWildCards = 0;
		if (longer.lastIndexOf("**") > 0) {
			// contains (**)
			longerWildCards = 2;
		} else if (longer.lastIndexOf("*") > 0) {
			// contains (*)
			longerWildCards = 1;
		}

		/*
		 * Decide by the wildcard type of the shorter topic first, then by the
		 * wildcard type of the longer topic.
		 */
		switch (shorterWildCards) {

		/*
		 * Shorter is an exact topic
		 */
		case 0:

			switch (longerWildCards) {
			/*
			 * Match if shorter and longer are equal exactly
			 */
			case 0:
				// exact match
				return shorter.equals(longer);

				/*
				 * Match if shorter topic starts with the prefix of longer
				 * before the (*), e.g. /Cat/Dog matches /Cat/*
				 */
			case 1: // contains (*) ?
				return shorter
						.startsWith(longer.substring(0, longer.length() - 1))
						&& shorter.length() > 1;

				/*
				 * Match if shorter topic starts with the prefix of longer
				 * before the (**), e.g. /Cat/Dog matches /Cat/**
				 */
			case 2: // contains (**) ?
				return shorter
						.startsWith(longer.substring(0, longer.length() - 2))
						&& shorter.length() > 1;

			default:
				return false;
			}

			/*
			 * Shorter ends with a (*)
			 */
		case 1:

			switch (longerWildCards) {
			case 0:
				/*
				 * /Cat/* matches /Cat/Dog but not /Cat/Dog/Cow
				 */
				return longer.startsWith(shorter.substring(0,
						shorter.length() - 1))
						&& longer.lastIndexOf("/") == shorter.lastIndexOf("/");

				/*
				 * Match if shorter and longer are equal exactly
				 */
			case 1:
				return shorter.equals(longer);

				/*
				 * Match if shorter starts with the prefix of longer before the (**)
				 */
			case 2:
				return shorter.startsWith(longer.substring(0,
						longer.length() - 2));

			default:
				return false;
			}

		case 2:
			/*
			 * Shorter ends with a (**): match if longer, without its wildcard,
			 * starts with the prefix of shorter before the (**)
			 */
			switch (longerWildCards) {
			case 0:
				return longer.substring(0, longer.length() - 0).startsWith(
						shorter.substring(0, shorter.length() - 2));

			case 1:
				return longer.substring(0, longer.length() - 1).startsWith(
						shorter.substring(0, shorter.length() - 2));

			case 2:
				return longer.substring(0, longer.length() - 2).startsWith(
						shorter.substring(0, shorter.length() - 2));

			default:
				return false;
			}

		default:
			return false;
		}
	}

}
