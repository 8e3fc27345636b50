/*
 * Runs a UDP SIP endpoint on port 5060 that answers every incoming request as a subscription and
 * then sends a NOTIFY whose body is the provisioning URL. MainGui sets the URL and calls startup,
 * which builds the stack, the factories, the provider and the local Contact header that later
 * messages reuse; shutdown detaches and stops them. processRequest runs on the stack's threads and
 * reads the current URL field. Depending on the Event header's vendor parameter, it sends the
 * NOTIFY either inside the dialog of its 202 reply or as a standalone request. Progress and errors
 * go to MainGui.addLog.
 */
package com.fennevo.pbx.provisioner;

import gov.nist.javax.sip.header.SubscriptionState;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.sip.ClientTransaction;
import javax.sip.Dialog;
import javax.sip.DialogTerminatedEvent;
import javax.sip.IOExceptionEvent;
import javax.sip.InvalidArgumentException;
import javax.sip.ListeningPoint;
import javax.sip.RequestEvent;
import javax.sip.ResponseEvent;
import javax.sip.ServerTransaction;
import javax.sip.SipException;
import javax.sip.SipFactory;
import javax.sip.SipListener;
import javax.sip.SipProvider;
import javax.sip.SipStack;
import javax.sip.TimeoutEvent;
import javax.sip.TransactionTerminatedEvent;
import javax.sip.address.Address;
import javax.sip.address.AddressFactory;
import javax.sip.address.SipURI;
import javax.sip.address.URI;
import javax.sip.header.CSeqHeader;
import javax.sip.header.CallIdHeader;
import javax.sip.header.ContactHeader;
import javax.sip.header.ContentTypeHeader;
import javax.sip.header.EventHeader;
import javax.sip.header.ExpiresHeader;
import javax.sip.header.FromHeader;
import javax.sip.header.HeaderFactory;
import javax.sip.header.MaxForwardsHeader;
import javax.sip.header.SubscriptionStateHeader;
import javax.sip.header.ToHeader;
import javax.sip.header.ViaHeader;
import javax.sip.message.MessageFactory;
import javax.sip.message.Request;
import javax.sip.message.Response;

public class SipService implements SipListener {

    /**
     * Default bind address for the stack, used only when the javax.sip.IP_ADDRESS system property
     * is unset.
     */
    private static final String YEALINK_MCAST_IP = "224.0.1.75";

    private SipStack sipStack;
    private final SipFactory sipFactory;
    private MessageFactory messageFactory;
    private AddressFactory addressFactory;
    private HeaderFactory headerFactory;
    private SipProvider sipProvider;

    private final Properties props;

    ListeningPoint udp;

    /**
     * Built once per startup from the stack's own address; it is attached to every 202 reply and
     * used as both From and To in the standalone NOTIFY.
     */
    private ContactHeader localContactHeader;
    private ViaHeader localViaHeader;

    private boolean running = false;

    private String provisioningUrl;
    private final MainGui mainGui;

    public SipService(MainGui mainGui) {
        this.mainGui = mainGui;
        sipFactory = SipFactory.getInstance();
        // Selects the NIST reference implementation of JAIN SIP as the class prefix for the stack
        // and the factories.
        sipFactory.setPathName("gov.nist");
        props = new Properties();
        props.setProperty("javax.sip.STACK_NAME", "Provisioner");
        props.setProperty("javax.sip.IP_ADDRESS", System.getProperty("javax.sip.IP_ADDRESS", YEALINK_MCAST_IP));
    }

    /**
     * Each call creates a fresh stack and factories and binds UDP 5060 again, so it is paired with
     * shutdown; MainGui keeps this pairing by disabling Start while the service runs.
     */
    public void startup() throws Exception {
        running = true;
        sipStack = sipFactory.createSipStack(props);
        messageFactory = sipFactory.createMessageFactory();
        addressFactory = sipFactory.createAddressFactory();
        headerFactory = sipFactory.createHeaderFactory();
        udp = sipStack.createListeningPoint(ListeningPoint.PORT_5060, "udp");
        sipProvider = sipStack.createSipProvider(udp);
        sipProvider.addSipListener(this);

        // The IP is read back from the listening point, so Contact and Via carry the address the
        // stack actually bound, e.g. the multicast default when no property is set.
        String localIp = sipProvider.getListeningPoint("udp").getIPAddress();
        SipURI contactURI = addressFactory.createSipURI("provisioner", localIp);
        contactURI.setPort(ListeningPoint.PORT_5060);
        Address contactAddress = addressFactory.createAddress(contactURI);
        localContactHeader = headerFactory.createContactHeader(contactAddress);
        localViaHeader = headerFactory.createViaHeader(localIp, ListeningPoint.PORT_5060, "udp", null);

    }

    /**
     * Relies on the provider, listening point and stack that startup created; it detaches the
     * listener before removing the listening point and stopping the stack.
     */
    public void shutdown() throws Exception {
        sipProvider.removeSipListener(this);
        sipProvider.removeListeningPoint(udp);
        sipStack.stop();

        running = false;
    }

    

    @Override
    public void processRequest(RequestEvent requestEvent) {
        Request subscribeRequest = requestEvent.getRequest();
        ContactHeader phoneContact = null;
        Dialog dialog=null;
        EventHeader eventHeader=null;
        FromHeader fromHeader=null;
        try {
            eventHeader = (EventHeader) subscribeRequest.getHeader("Event");
            fromHeader = (FromHeader) subscribeRequest.getHeader("From");
            // Any request, whatever its method, gets a 202 Accepted built from it, carrying the
            // local Contact and Expires 0.
            Response acceptSubscribeResponse = messageFactory.createResponse(Response.ACCEPTED, subscribeRequest);
            acceptSubscribeResponse.setReasonPhrase("Accepted subscription");
            acceptSubscribeResponse.addHeader(localContactHeader);
            CSeqHeader cseq = (CSeqHeader) acceptSubscribeResponse.getHeader("CSeq");
            acceptSubscribeResponse.setHeader(cseq);

            ExpiresHeader expires = headerFactory.createExpiresHeader(0);
            acceptSubscribeResponse.addHeader(expires);

            phoneContact = (ContactHeader) subscribeRequest.getHeader("Contact");

            // A new server transaction is created for the request and sends the reply; its dialog
            // is kept for the in-dialog NOTIFY path, and if this step fails no NOTIFY is
            // attempted.
            ServerTransaction tx = sipProvider.getNewServerTransaction(subscribeRequest);

            tx.sendResponse(acceptSubscribeResponse);
            dialog=tx.getDialog();
        } catch (Exception ex) {
            ex.printStackTrace();
            mainGui.addLog("ERROR: "+ex.getLocalizedMessage());
            return;
        }

        try {
            String urlToSend=provisioningUrl;
            // A request without an Event header gets only the 202; otherwise the vendor parameter,
            // compared case-insensitively, picks the NOTIFY style.
            if(eventHeader!=null) {
                String vendor=eventHeader.getParameter("vendor");
                if(vendor!=null && "grandstream".equals(vendor.toLowerCase())) {
                        Address fromAddress=fromHeader.getAddress();
                        URI fromURI=fromAddress.getURI();
                        if (fromURI.isSipURI()) {
                            SipURI fromSipURI=(SipURI)fromURI;
                            String mac=fromSipURI.getUser().substring(6).toLowerCase();
                            urlToSend+="/cfg"+mac;
                        }
                        grandstreamNotify(phoneContact, urlToSend);
                } else {
                    yealinkNotify(phoneContact,dialog,urlToSend);
                }
                mainGui.addLog("Provisionando "+phoneContact.getAddress());
            }
        
            
            
        } catch (Exception ex) {
            ex.printStackTrace();
            mainGui.addLog("ERROR: "+ex.getLocalizedMessage());
        }
    }

    
    /**
     * Builds a NOTIFY outside any dialog, addressed to the phone's Contact URI, with a new
     * Call-ID, CSeq 1, Max-Forwards 70, From and To both set to the local contact address, From
     * tag "provisioner", and an empty Via list.
     */
    private void grandstreamNotify(ContactHeader phoneContact,String urlToSend) throws SipException, ParseException, InvalidArgumentException {
        // create a new NOTIFY
        FromHeader from = headerFactory.createFromHeader(localContactHeader.getAddress(), "provisioner");
        ToHeader to = headerFactory.createToHeader(localContactHeader.getAddress(), null);
        CallIdHeader callId = sipProvider.getNewCallId();
        MaxForwardsHeader maxHeader = headerFactory.createMaxForwardsHeader(70);
        CSeqHeader cseq = headerFactory.createCSeqHeader(1L, Request.NOTIFY);
        List<ViaHeader> viaHeaders = new ArrayList<>();
        Request notify = messageFactory.createRequest(phoneContact.getAddress().getURI(),
                Request.NOTIFY,
                callId,
                cseq,
                from,
                to,
                viaHeaders,
                maxHeader);

        // The body is the URL, typed application/url, with a Subscription-State of terminated and
        // reason timeout and an Event of ua-profile, the same headers the in-dialog variant sets.
        ContentTypeHeader cth = headerFactory.createContentTypeHeader("application", "url");
        notify.setContent(urlToSend, cth);
        SubscriptionState sstate = new SubscriptionState();
        sstate.setState("terminated");
        sstate.setReasonCode("timeout");
        SubscriptionStateHeader ss = headerFactory.createSubscriptionStateHeader(sstate.encodeBody());
        notify.setHeader(ss);
        EventHeader eh = headerFactory.createEventHeader("ua-profile");
        notify.setHeader(eh);
        ClientTransaction clientTx = sipProvider.getNewClientTransaction(notify);
        clientTx.sendRequest();
    }
    
    /**
     * Creates the NOTIFY from the dialog of the 202 reply, so Call-ID, tags and CSeq come from
     * that dialog, and sends it through the dialog with a new client transaction.
     */
    private void yealinkNotify(ContactHeader phoneContact,Dialog dialog,String urlToSend) throws SipException, ParseException {
        ContentTypeHeader cth = headerFactory.createContentTypeHeader("application", "url");
        Request notify=dialog.createRequest(Request.NOTIFY);
        notify.setContent(urlToSend, cth);
        SubscriptionState sstate = new SubscriptionState();
        sstate.setState("terminated");
        sstate.setReasonCode("timeout");
        SubscriptionStateHeader ss = headerFactory.createSubscriptionStateHeader(sstate.encodeBody());
        notify.setHeader(ss);
        EventHeader eh = headerFactory.createEventHeader("ua-profile");
        notify.setHeader(eh);
        ClientTransaction clientTx = sipProvider.getNewClientTransaction(notify);
        clientTx.getDialog().sendRequest(clientTx);
    }
    
    /**
     * Responses to the NOTIFYs are not acted on, and neither are timeouts or terminations; each
     * NOTIFY is sent once and not followed up.
     */
    @Override
    public void processResponse(ResponseEvent re) {

    }

    @Override
    public void processTimeout(TimeoutEvent te) {

    }

    @Override
    public void processIOException(IOExceptionEvent ioee) {
        // I/O failures are only printed to standard output and are not shown in the GUI log.
        System.out.println("process io exception");
    }

    @Override
    public void processTransactionTerminated(TransactionTerminatedEvent tte) {

    }

    @Override
    public void processDialogTerminated(DialogTerminatedEvent dte) {

    }

    public String getProvisioningUrl() {
        return provisioningUrl;
    }

    /**
     * Set from the GUI and read on the stack's thread in processRequest; it is null after Stop.
     */
    public void setProvisioningUrl(String provisioningUrl) {
        this.provisioningUrl = provisioningUrl;
    }

}
