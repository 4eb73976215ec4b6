/*
 * Tests MailService against a GreenMail SMTP server started on a fresh loopback port before each
 * test and stopped after it. One helper builds services with authentication and SSL off and a
 * fixed sender. Another builds mails with a cc pair, an attachment and an inline image, which
 * share one temp file. GreenMail keeps one received copy per recipient, and the count assertions
 * depend on that.
 */
package com.renvavan.portal.mail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.renvavan.portal.exception.GenericException;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

import javax.mail.Message.RecipientType;
import javax.mail.internet.MimeMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.core.task.SimpleAsyncTaskExecutor;
import org.springframework.mail.javamail.MimeMessageHelper;

public class MailServiceTest {

	private GreenMail greenMail;

	private File file;

	@Before
	public void setUp() throws Exception {
		greenMail = new GreenMail(new ServerSetup(freePort(), "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
		greenMail.start();
		file = File.createTempFile("report", ".txt");
		file.deleteOnExit();
		Files.write(file.toPath(), "report body".getBytes("UTF-8"));
	}

	@After
	public void tearDown() {
		greenMail.stop();
	}

	/**
	 * Binds port 0, closes the socket and returns the port, so the number is free but nothing
	 * listens on it. It is used to start GreenMail and, in the give-up test, as a port with no
	 * server.
	 */
	private static int freePort() throws Exception {
		ServerSocket socket = new ServerSocket(0);
		socket.close();
		return socket.getLocalPort();
	}

	/**
	 * init is called only after every setting, so it sees the final host, port and flags.
	 */
	private MailService service(int port, boolean enable) {
		MailService service = new MailService();
		service.setHost("127.0.0.1");
		service.setPort(port);
		service.setSmtpAuth("false");
		service.setSmtpSsl("false");
		service.setFromName("Portal");
		service.setFromAddr("portal@example.com");
		service.setMailEnable(enable);
		service.init();
		return service;
	}

	private EmailContent content(String to) {
		EmailContent content = new EmailContent();
		content.setTo(to);
		content.setCc("c1@example.com;c2@example.com");
		content.setSubject("Monthly report");
		// cid:logo points at the inline entry keyed "logo", which shows up as Content-ID <logo> in
		// the sent mail.
		content.setHtmlContent("<p>report <img src=\"cid:logo\"/></p>");
		content.setAttachment(Arrays.asList(file));
		content.setInlines(Collections.singletonMap("logo", file));
		return content;
	}

	@Test
	public void stepByStepMessageArrives() throws Exception {
		MailService service = service(greenMail.getSmtp().getPort(), true);
		MimeMessageHelper helper = service.createMessage();
		service.setSubject(helper, "Hello");
		service.setText(helper, "<b>hi</b> <img src=\"cid:logo\"/>");
		service.addTo(helper, "a@example.com");
		service.addTo(helper, "b@example.com", "Bee");
		service.addAttachement(helper, file);
		service.addInline(helper, "logo", file);
		service.sendMessage(helper);

		MimeMessage message = greenMail.getReceivedMessages()[0];
		assertEquals("Hello", message.getSubject());
		assertEquals("Portal <portal@example.com>", message.getFrom()[0].toString());
		// The brackets are stripped from the recipient array text to compare the list in order,
		// with the name included for the second address.
		assertEquals("a@example.com, Bee <b@example.com>", Arrays.toString(message.getRecipients(RecipientType.TO)).replaceAll("[\\[\\]]", ""));
		String raw = GreenMailUtil.getWholeMessage(message);
		assertTrue(raw.contains("filename=" + file.getName()));
		assertTrue(raw.contains("Content-ID: <logo>"));
	}

	@Test
	public void emailContentGoesToEachAddressWithServiceSender() throws Exception {
		MailService service = service(greenMail.getSmtp().getPort(), true);
		// Two to and two cc addresses give four received copies of one message.
		service.sendMessage(content("t1@example.com;t2@example.com"));

		MimeMessage[] received = greenMail.getReceivedMessages();
		assertEquals(4, received.length);
		MimeMessage message = received[0];
		assertEquals("Monthly report", message.getSubject());
		assertEquals("Portal <portal@example.com>", message.getFrom()[0].toString());
		assertEquals(2, message.getRecipients(RecipientType.TO).length);
		// Cc addresses keep the order of the ";"-joined string.
		assertEquals("c2@example.com", message.getRecipients(RecipientType.CC)[1].toString());
		String raw = GreenMailUtil.getWholeMessage(message);
		assertTrue(raw.contains("filename=" + file.getName()));
		assertTrue(raw.contains("Content-ID: <logo>"));

		// A blank to fails EmailContent.validate, and the test expects no mail and no exception.
		service.sendMessage(content(" "));
		assertEquals(4, greenMail.getReceivedMessages().length);
		// With a comma among the ";" separators, the test also expects nothing sent and no
		// exception, so the count stays at four.
		service.sendMessage(content("t3@example.com;t4@example.com,t5@example.com"));
		assertEquals(4, greenMail.getReceivedMessages().length);
	}

	@Test
	public void sendGivesUpWithGenericExceptionWhenNoServerListens() throws Exception {
		MailService service = service(freePort(), true);
		try {
			service.sendMessage(content("t1@example.com"));
			fail();
		} catch (GenericException e) {
			// Nothing listens on the free port, so sending is expected to end in a
			// GenericException with exactly this message.
			assertEquals("send sync email error and give up.", e.getMessage());
		}
	}

	@Test
	public void asyncMessageIsDeliveredByTheExecutor() throws Exception {
		MailService service = service(greenMail.getSmtp().getPort(), true);
		// SimpleAsyncTaskExecutor runs each task on a new thread, so delivery is awaited by
		// polling.
		service.setTaskExecutor(new SimpleAsyncTaskExecutor());
		service.sendAsyncMessage(content("t1@example.com"));
		// Polls at most 50 times at 100 ms, about five seconds, and stops early once three copies
		// have arrived: one to and two cc.
		for (int i = 0; i < 50 && greenMail.getReceivedMessages().length < 3; i++) {
			Thread.sleep(100);
		}
		assertEquals("to and two cc", 3, greenMail.getReceivedMessages().length);
	}

	@Test
	public void disabledMailCreatesAndSendsNothing() throws Exception {
		MailService service = service(greenMail.getSmtp().getPort(), false);
		// A disabled service is expected to return no helper and to ignore every send, even a null
		// helper, without throwing.
		assertNull(service.createMessage());
		service.sendMessage(content("t1@example.com"));
		service.sendAsyncMessage(content("t1@example.com"));
		service.sendMessage((MimeMessageHelper) null);
		assertEquals(0, greenMail.getReceivedMessages().length);
	}
}
