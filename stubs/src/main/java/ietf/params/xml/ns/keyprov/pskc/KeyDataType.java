// Stand-in for the JAXB bindings of the PSKC schema (RFC 6030): KeyDataType, the secret and the
// counter and time values of a key.
package ietf.params.xml.ns.keyprov.pskc;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "KeyDataType", propOrder = {"secret", "counter", "time", "timeInterval", "timeDrift"})
public class KeyDataType {

	@XmlElement(name = "Secret")
	protected BinaryDataType secret;
	@XmlElement(name = "Counter")
	protected LongDataType counter;
	@XmlElement(name = "Time")
	protected IntDataType time;
	@XmlElement(name = "TimeInterval")
	protected IntDataType timeInterval;
	@XmlElement(name = "TimeDrift")
	protected IntDataType timeDrift;

	public BinaryDataType getSecret() {
		return secret;
	}

	public LongDataType getCounter() {
		return counter;
	}

	public IntDataType getTime() {
		return time;
	}

	public IntDataType getTimeInterval() {
		return timeInterval;
	}

	public IntDataType getTimeDrift() {
		return timeDrift;
	}
}
