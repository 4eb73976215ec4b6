/*
 * Carries one outgoing mail: the sender, the recipients, the subject, an HTML body, attachments
 * and inline files. validate() reports whether to, subject and htmlContent all hold non-whitespace
 * text, and every other field may stay null.
 */
package com.renvavan.portal.mail;

import com.renvavan.portal.util.StringUtil;

import java.io.File;
import java.util.List;
import java.util.Map;

/**
 * One mail for MailService.sendMessage: to and cc hold addresses joined by ";".
 */
public class EmailContent
{
	/**
	 * Both sender fields may stay null; MailServiceTest never sets them, and the received mail
	 * still shows the service's own sender.
	 */
	private String fromAddr;

	private String fromName;

	private String to;

	private String cc;

	private String subject;

	private String htmlContent;

	/**
	 * Files sent as attachments under their own file names; may be null.
	 */
	private List<File> attachment;

	/**
	 * Content id to file.
	 */
	private Map<String, File> inlines;

	/**
	 * Whitespace-only values count as missing, so a to of " " fails, as MailServiceTest checks.
	 */
	public boolean validate()
	{
		return StringUtil.isNotBlank(to) && StringUtil.isNotBlank(subject) && StringUtil.isNotBlank(htmlContent);
	}

	public String getFromAddr()
	{
		return fromAddr;
	}

	public void setFromAddr(String fromAddr)
	{
		this.fromAddr = fromAddr;
	}

	public String getFromName()
	{
		return fromName;
	}

	public void setFromName(String fromName)
	{
		this.fromName = fromName;
	}

	public String getTo()
	{
		return to;
	}

	public void setTo(String to)
	{
		this.to = to;
	}

	public String getCc()
	{
		return cc;
	}

	public void setCc(String cc)
	{
		this.cc = cc;
	}

	public String getSubject()
	{
		return subject;
	}

	public void setSubject(String subject)
	{
		this.subject = subject;
	}

	public String getHtmlContent()
	{
		return htmlContent;
	}

	public void setHtmlContent(String htmlContent)
	{
		this.htmlContent = htmlContent;
	}

	public List<File> getAttachment()
	{
		return attachment;
	}

	public void setAttachment(List<File> attachment)
	{
		this.attachment = attachment;
	}

	public Map<String, File> getInlines()
	{
		return inlines;
	}

	public void setInlines(Map<String, File> inlines)
	{
		this.inlines = inlines;
	}
}
