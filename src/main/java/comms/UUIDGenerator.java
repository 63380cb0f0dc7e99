/*
 * Returns random UUID strings, either in the 36-character dashed form or cut to 32 hex digits, as
 * chosen once at construction.
 */
package comms;

import java.util.UUID;

public class UUIDGenerator
{
	private boolean keepDashes = true;

	public UUIDGenerator(boolean dashes) { keepDashes = dashes; }

	public String getUUID()
	{
		String uuid = UUID.randomUUID().toString();
		return keepDashes ? uuid : uuid.replace("-", "");
	}
}
