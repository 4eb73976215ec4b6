/*
 * Sends mail through a Spring JavaMailSender that init() builds from the configured host, port,
 * credentials and SMTP flags, but only if mail is enabled at that moment. Callers either assemble
 * a message step by step, getting a MimeMessageHelper from createMessage(), passing it to the set
 * and add methods and then to sendMessage(helper), or hand a whole EmailContent to sendMessage or
 * sendAsyncMessage, which build it with buildMimeMessage and retry failed sends. While mail is
 * disabled createMessage() gives null and the helper-taking methods return without effect, so
 * calling code needs no separate check.
 */
package com.renvavan.portal.mail;

import com.renvavan.portal.exception.GenericException;
import com.renvavan.portal.util.CollectionUtil;
import com.renvavan.portal.util.ExceptionUtil;
import com.renvavan.portal.util.MapUtil;
import com.renvavan.portal.util.StringUtil;

import java.io.File;
import java.util.Map;
import java.util.Properties;

import javax.mail.internet.MimeMessage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.task.TaskExecutor;
import org.springframework.mail.javamail.JavaMailSender;
import org.springframework.mail.javamail.JavaMailSenderImpl;
import org.springframework.mail.javamail.MimeMessageHelper;

public class MailService
{
	private static final Logger logger = LoggerFactory.getLogger(MailService.class);

	/**
	 * Charset given to both places that create a MimeMessageHelper here.
	 */
	private static final String ENCODING = "utf-8";

	/**
	 * Stays null unless init() ran while mailEnable was true; the EmailContent send methods test
	 * for that before using it.
	 */
	private JavaMailSender mailSender;

	private boolean mailEnable = false;

	/**
	 * 异步调用线程执行维护
	 */
	private TaskExecutor taskExecutor;

	/**
	 * 重试次数
	 */
	private int sendRetryTimes = 3;

	private String host;

	/**
	 * -1 is the JavaMailSenderImpl default, which makes JavaMail use the protocol's standard port
	 * when none is configured.
	 */
	private int port = -1;

	private String username;

	private String password;

	private String smtpAuth;

	private String smtpSsl;

	private String fromName;

	private String fromAddr;

	public void setHost(String host)
	{
		this.host = host;
	}

	public void setPort(int port)
	{
		this.port = port;
	}

	public void setUsername(String username)
	{
		this.username = username;
	}

	public void setPassword(String password)
	{
		this.password = password;
	}

	public void setSmtpAuth(String smtpAuth)
	{
		this.smtpAuth = smtpAuth;
	}

	public void setSmtpSsl(String smtpSsl)
	{
		this.smtpSsl = smtpSsl;
	}

	public void setFromName(String fromName)
	{
		this.fromName = fromName;
	}

	public void setFromAddr(String fromAddr)
	{
		this.fromAddr = fromAddr;
	}

	public void setTaskExecutor(TaskExecutor taskExecutor)
	{
		this.taskExecutor = taskExecutor;
	}

	public void setSendRetryTimes(int sendRetryTimes)
	{
		this.sendRetryTimes = sendRetryTimes;
	}

	/**
	 * Reads the fields once, so it must run after every setter including setMailEnable; setters
	 * called later do not reach a sender already built.
	 */
	public void init()
	{
		if (mailEnable)
		{
			logger.info("MailService initing...");
			JavaMailSenderImpl sender = new JavaMailSenderImpl();
			sender.setHost(host);
			sender.setPort(port);
			sender.setUsername(username);
			sender.setPassword(password);

			Properties p = new Properties();
			// Passed as string values of the standard JavaMail SMTP keys, so they are expected to
			// read "true" or "false"; smtpSsl switches on STARTTLS rather than an implicit SSL
			// connection.
			p.setProperty("mail.smtp.auth", smtpAuth);
			p.setProperty("mail.smtp.starttls.enable", smtpSsl);
			sender.setJavaMailProperties(p);
			mailSender = sender;
		} else
		{
			logger.info("setting send mail disabled.");
		}
	}

	public boolean isMailEnable()
	{
		return mailEnable;
	}

	public void setMailEnable(boolean mailEnabled)
	{
		this.mailEnable = mailEnabled;
	}

	/**
	 * The helper is multipart, which is what later allows attachments and inline parts, and the
	 * configured sender address and name are already set.
	 */
	public MimeMessageHelper createMessage()
	{
		if (!mailEnable)
		{
			return null;
		}
		MimeMessageHelper helper = null;
		MimeMessage msg = mailSender.createMimeMessage();
		try
		{
			helper = new MimeMessageHelper(msg, true, ENCODING);
			helper.setFrom(fromAddr, fromName);
			return helper;
		} catch (Exception e)
		{
			throw new GenericException("创建新邮件时出错", e);
		}
	}

	public void setSubject(MimeMessageHelper helper, String subject)
	{
		if (helper == null)
		{
			return;
		}
		try
		{
			helper.setSubject(subject);
		} catch (Exception e)
		{
			throw new GenericException("设置邮件主题时出错", e);
		}
	}

	public void setText(MimeMessageHelper helper, String text)
	{
		if (helper == null)
		{
			return;
		}
		try
		{
			helper.setText(text, true);
		} catch (Exception e)
		{
			throw new GenericException("设置邮件内容时出错", e);
		}
	}

	/**
	 * Unlike the other set and add methods, a failure here is only logged, so the message can
	 * still go out without that inline part.
	 */
	public void addInline(MimeMessageHelper helper, String contentId, File file)
	{
		if (helper == null)
		{
			return;
		}
		try
		{
			helper.addInline(contentId, file);
		} catch (Exception e)
		{
			logger.error("增加内嵌时出错", e);
		}
	}

	public void addTo(MimeMessageHelper helper, String toAddr)
	{
		if (helper == null)
		{
			return;
		}
		try
		{
			helper.addTo(toAddr);
		} catch (Exception e)
		{
			throw new GenericException("增加收件人时出错", e);
		}
	}

	public void addTo(MimeMessageHelper helper, String toAddr, String name)
	{
		if (helper == null)
		{
			return;
		}
		try
		{
			helper.addTo(toAddr, name);
		} catch (Exception e)
		{
			throw new GenericException("增加收件人时出错", e);
		}
	}

	/**
	 * Uses the file's own name, e.g. report.pdf, as the attachment name.
	 */
	public void addAttachement(MimeMessageHelper helper, File file)
	{
		addAttachement(helper, file.getName(), file);
	}

	public void addAttachement(MimeMessageHelper helper, String attachmentFilename, File file)
	{
		if (helper == null)
		{
			return;
		}
		try
		{
			helper.addAttachment(attachmentFilename, file);
		} catch (Exception e)
		{
			throw new GenericException("增加附件时出错", e);
		}
	}

	/**
	 * Sends exactly once with no retry and wraps any failure in GenericException.
	 */
	public void sendMessage(MimeMessageHelper helper)
	{
		if (helper == null)
		{
			return;
		}
		try
		{
			mailSender.send(helper.getMimeMessage());
		} catch (Exception e)
		{
			throw new GenericException("发送邮件时出错", e);
		}
	}

	/**
	 * 同步发送邮件
	 */
	public void sendMessage(EmailContent emailContent)
	{
		// In this case, and when buildMimeMessage gives null, nothing is sent and no exception
		// reaches the caller.
		if (!mailEnable || mailSender == null)
		{
			return;
		}
		MimeMessage message = buildMimeMessage(emailContent);

		if (message == null)
		{
			return;
		}
		logger.debug("begin sync send email...");

		// The same MimeMessage is resent on every attempt.
		int count = 0;
		while (true)
		{
			try
			{
				mailSender.send(message);
				logger.debug("email sync send ok.");
				break;
			} catch (Exception e)
			{
				count++;
				// count is the number of failures so far; with sendRetryTimes = 3 the fourth
				// failure makes count 4 > 3, so there are at most four attempts (one plus three
				// retries), and a value of 0 allows a single attempt.
				if (count > sendRetryTimes)
				{
					logger.error("send sync email error and give up,cause by:{}", ExceptionUtil.getRootCauseMessage(e));
					throw new GenericException("send sync email error and give up.", e);
				}
				logger.info("send sync mail error,retry {}...", count);
			}
		}
	}

	/**
	 * 异步发送邮件
	 */
	public void sendAsyncMessage(EmailContent emailContent)
	{
		if (!mailEnable || mailSender == null)
		{
			return;
		}
		// The message is built on the calling thread, so validation and build errors are logged
		// there; only the sending runs on the executor.
		MimeMessage message = buildMimeMessage(emailContent);
		if (message == null)
		{
			return;
		}
		taskExecutor.execute(new Runnable()
		{
			@Override
			public void run()
			{
				int count = 0;
				logger.debug("begin async send email...");
				while (true)
				{
					try
					{
						mailSender.send(message);
						logger.debug("email async send ok.");
						break;
					} catch (Exception e)
					{
						count++;
						// Same limit as the synchronous send, but on giving up it only logs, since
						// no caller waits on the task's outcome.
						if (count > sendRetryTimes)
						{
							logger.error("send email error and give up,cause by:{}", ExceptionUtil.getRootCauseMessage(e));
							break;
						}
						logger.info("send async mail error,retry {}...", count);
					}
				}
			}
		});
	}

	/**
	 * Returns null when content fails validate() or the message cannot be built. content itself
	 * must not be null.
	 */
	private MimeMessage buildMimeMessage(EmailContent content)
	{
		if (!content.validate())
		{
			logger.error("email validate error");
			return null;
		}
		MimeMessage message = mailSender.createMimeMessage();
		MimeMessageHelper helper = null;
		try
		{
			helper = new MimeMessageHelper(message, true, ENCODING);

			// Sender address and display name fall back to the configured defaults separately, so
			// content may override just one of them.
			String from = content.getFromAddr();
			if (StringUtil.isBlank(from))
			{
				from = fromAddr;
			}

			String personal = content.getFromName();
			if (StringUtil.isBlank(personal))
			{
				personal = fromName;
			}
			helper.setFrom(from, personal);
			helper.setSubject(content.getSubject());

			for (String toAddr : content.getTo().split(";"))
			{
				helper.addTo(toAddr);
			}

			if (StringUtil.isNotEmpty(content.getCc()))
			{
				for (String ccAddr : content.getCc().split(";"))
				{
					helper.addCc(ccAddr);
				}
			}

			if (CollectionUtil.isNotEmpty(content.getAttachment()))
			{
				for (File f : content.getAttachment())
				{
					helper.addAttachment(f.getName(), f);
				}
			}
			// The body is always treated as HTML, and it is set before the inline parts because
			// MimeMessageHelper expects setText to come before addInline.
			helper.setText(content.getHtmlContent(), true);
			Map<String, File> inlines = content.getInlines();
			if (MapUtil.isNotEmpty(inlines))
			{
				for (Map.Entry<String, File> e : inlines.entrySet())
				{
					helper.addInline(e.getKey(), e.getValue());
				}
			}
		} catch (Exception ex)
		{
			// Any failure while filling the message discards it and returns null, which both send
			// methods treat as nothing to send.
			logger.error("邮件格式出错:{}", ExceptionUtil.getRootCauseMessage(ex));
			return null;
		}
		return message;
	}
}
