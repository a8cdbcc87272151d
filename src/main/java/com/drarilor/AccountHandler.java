/*
 * Builds one CommonAccount from a SAX parse of a user record. startElement fetches and initialises
 * the account when a user element opens and records each element's local name. characters sends
 * the text of known child elements to the matching setter, and endElement clears the name, so text
 * between elements is ignored. Callers read getAccount after parsing.
 */
package com.drarilor;

import com.tornevex.app.BaseApp;
import com.manager.CommonAccount;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class AccountHandler extends NewHandler{
	private CommonAccount account;
	private String preTAG;
	
	public AccountHandler() {
	}
	
	public CommonAccount getAccount(){
		return account;
	}
	
	
	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		if (preTAG != null) {
			String data = new String(ch, start, length);
			if (preTAG.equals("error")) {
				account.setError(data);
			}else {
				if ("status".equals(preTAG)) {
					// new Boolean gives true only for the text "true" in any letter case; "1" or
					// "yes" give false.
					account.setStatus(new Boolean(data));
                }else if ("id".equals(preTAG)) {
                	account.setId(data);
				}else if ("username".equals(preTAG)) {
					account.setName(data);
				}else if ("password".equals(preTAG)) {
					account.setPassword(data);
				}else if ("money".equals(preTAG)) {
					account.setMoney(data);
				}else if ("email".equals(preTAG)) {
					account.setEmail(data);
				}else if ("mobile".equals(preTAG)) {
					account.setMobile(data);
				}else if ("score".equals(preTAG)) {
					account.setScores(data);
				}else if ("degree".equals(preTAG)) {
					// The text must be a whole number such as "12", or new Integer throws
					// NumberFormatException; BaseApp.countLevel's result is what gets stored.
					account.setDegree(BaseApp.countLevel(new Integer(data)));
				}
			}
		}
		
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		if ("user".equals(localName)) {
			account = CommonAccount.getInstance();
			account.init();
        }
		preTAG = localName;
		
	}

	@Override
	public void startDocument() throws SAXException {
		
	}
	
	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		preTAG = null;
	}

}
