/*
 * Asks the server to use a license code for a device and parses the answer into remain, company,
 * lfd and msg. getData does not build on the base parameters, so neither action=clientrequest nor
 * any credential is sent. readIndividualContent reads to end of stream, so the inherited perform
 * then finds no "valid" line and returns false. Results come from the getters instead.
 */
package quabedex.base.datatransfer.requests.admin;

import java.io.BufferedReader;
import java.io.IOException;
import java.math.BigInteger;

import quabedex.base.datatransfer.requests.ClientRequest;

public class CapiLicenseRequest extends ClientRequest
{
	private String company, lcode;
	private long remain;
	private String msg;
	private BigInteger lfd;

	private String androidId, genId, wifiMAC, btMAC, uuid, device, os, revision;

	public CapiLicenseRequest(String serverUrl, String lcode, String androidId,
							  String genId, String wifiMAC, String btMAC,
							  String uuid, String device, String os, String revision)
	{
		super(serverUrl);
		this.lcode=lcode;
		this.remain=0;
		this.msg=null;
		this.lfd=null;

		// Null device fields become "" so getData can test their length and leave them out;
		// revision is kept as given and always sent.
		this.androidId=androidId==null?"":androidId;
		this.genId=genId==null?"":genId;
		this.wifiMAC=wifiMAC==null?"":wifiMAC;
		this.btMAC=btMAC==null?"":btMAC;
		this.uuid=uuid==null?"":uuid;
		this.device=device==null?"":device;
		this.os=os==null?"":os;
		this.revision=revision;
	}

	public long getRemain() {
		return remain;
	}

	public String getMsg() {
		return msg;
	}

	public String getCompany() {
		return company;
	}

	public BigInteger getLfd() {
		return lfd;
	}

	@Override
	public void readIndividualContent(BufferedReader br) throws IOException {
		// answer lines have the form "key: value" with the keys ms, cmp, lfd and error
		String serverAnswer=br.readLine();
		while(serverAnswer!=null)
		{
			// Lines are split at the first colon, so values may contain colons. Lines with no key
			// before a colon are skipped, as are unknown keys. "ms: 3600" sets remain to 3600, and
			// a non-numeric ms or lfd value throws NumberFormatException.
			int p=serverAnswer.indexOf(':');
			if(p>0)
			{
				String key=serverAnswer.substring(0, p).trim();
				String value=serverAnswer.substring(p+1).trim();
				switch (key)
				{
					case "ms":
						remain=Long.parseLong(value);
						break;
					case "cmp":
						company=value;
						break;
					case "lfd":
						lfd=new BigInteger(value, 10);
						break;
					case "error":
						msg=value;
						break;
				}
			}

			serverAnswer=br.readLine();
		}

	}

	@Override
	public String getData() {
		String ret = "android&action=uselicense&"+"key="+lcode;
		if(androidId.length()>0)
			ret+="&androidid="+androidId;
		if(genId.length()>0)
			ret+="&genid="+genId;
		if(wifiMAC.length()>0)
			ret+="&wifimac="+wifiMAC;
		if(btMAC.length()>0)
			ret+="&btmac="+btMAC;
		if(uuid.length()>0)
			ret+="&uuid="+uuid;
		if(device.length()>0)
			ret+="&device="+device;
		if(os.length()>0)
			ret+="&os="+os;
		ret+="&revision="+revision;
		return ret;
	}
}
