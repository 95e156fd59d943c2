/*
 * Variable holding a fixed int that each getValue call wraps in a new ValueHolder; setValue is not
 * overridden, so the base no-op ignores writes, and the default ASCII format is
 * AsciiFormatDescriptor(1, 20, "0").
 */
package quabedex.base.variables;

import quabedex.base.InterviewDocument;
import quabedex.base.ValueHolder;
import quabedex.base.colmap.AsciiFormatDescriptor;

public class IntValueVariable extends Variable
	{
	private final int val;

	public IntValueVariable(int value, InterviewDocument iv)
		{
		super(iv);
		this.val = value;
		}

	@Override
	public ValueHolder getValue()
		{
		return new ValueHolder(val);
		}

	@Override
	public AsciiFormatDescriptor getDefaultAsciiFormat()
		{
		return new AsciiFormatDescriptor(1, 20, "0");
		}
	}
