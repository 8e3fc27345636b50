/*
 * Builds and shows a Swing window where the user types a provisioning URL and starts or stops a
 * SipService, which gets this frame so it can write into the log area. Start validates the field,
 * hands the URL to the service and calls startup. Stop clears the URL and calls shutdown. The
 * buttons and the field's editability change only after the service call returns, so a failing
 * call leaves the controls as they were and only logs the error.
 */
package com.fennevo.pbx.provisioner;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MainGui extends JFrame implements ActionListener {
    private static final String TITLE="Provisioning VPBX";
    private final Logger LOG = LoggerFactory.getLogger(MainGui.class);
    
    private final JTextField provisioningField;
    private final JButton startButton;
    private final JButton stopButton;
    private final JTextArea logTxtArea;
    /**
     * Built at the end of the constructor with this frame passed in, so the service can report
     * into the log area.
     */
    private final SipService sipService;
    
    
    
    public MainGui(boolean windows) {
        super(TITLE);
        // If the icon cannot be read, the failure is logged and the window is still built without
        // an icon.
        try {
            BufferedImage image=ImageIO.read(MainGui.class.getResourceAsStream("/img/phone.ico"));
            setIconImage(image);
            
        } catch (IOException ex) {
            LOG.error("Error reading image icon", ex);
        }
        //Fuera de Windows forzamos el nombre de la aplicacion por reflexion
        if (!windows) {        
            try {
                Toolkit toolkit = Toolkit.getDefaultToolkit();
                Field awtAppClassNameField = 
                    toolkit.getClass().getDeclaredField("awtAppClassName");
                awtAppClassNameField.setAccessible(true);
                awtAppClassNameField.set(toolkit, TITLE);
            } catch (NoSuchFieldException | SecurityException | IllegalArgumentException | IllegalAccessException th) {
                LOG.error("Error setting title", th);
            }
        }
        
        JPanel pane = new JPanel(new BorderLayout());
        getContentPane().add(pane);
        JPanel urlPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
        urlPanel.add(new JLabel("URL de provisionamiento"));
        provisioningField = new JTextField(60);
        urlPanel.add(provisioningField);
        pane.add(urlPanel, BorderLayout.PAGE_START);
        
        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
        pane.add(buttonPanel, BorderLayout.PAGE_END);
        startButton = new JButton("Iniciar");
        startButton.setActionCommand("start");
        startButton.addActionListener(this);
        buttonPanel.add(startButton);
        
        stopButton=new JButton("Parar");
        stopButton.setActionCommand("stop");
        stopButton.setEnabled(false);
        stopButton.addActionListener(this);
        buttonPanel.add(stopButton);
        
        JPanel logPanel=new JPanel();
        logPanel.setBorder(new TitledBorder("Log"));

        logTxtArea = new JTextArea(10,60);
        logTxtArea.setEditable(false);
        JScrollPane scroll = new JScrollPane(logTxtArea);
        scroll.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
        logPanel.add(scroll);
        pane.add(logPanel, BorderLayout.CENTER);
        
        pack();
        setDefaultCloseOperation(EXIT_ON_CLOSE);
        setVisible(true);
        
        sipService=new SipService(this);
    }

    public static void main(String[] args) {
        new MainGui(System.getProperty("os.name").startsWith("Windows"));
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Dispatches on the action command strings set on the two buttons; any other command is
        // ignored.
        switch(e.getActionCommand()) {
            case "start":
                String urlValidated=validateUrl();
                if( urlValidated == null) {
                    JOptionPane.showMessageDialog(this, "La URL no es válida", "Error en URL", JOptionPane.ERROR_MESSAGE);
                    return;
                }
                try {
                    // The URL is set before startup because the service reads it each time a
                    // request arrives.
                    sipService.setProvisioningUrl(urlValidated);
                    sipService.startup();
                    stopButton.setEnabled(true);
                    startButton.setEnabled(false);
                    provisioningField.setEditable(false);
                    addLog("Servicio iniciado provisionando url \""+urlValidated+"\"");
                } catch(Exception ex) {
                    addLog("ERROR: "+ex.getLocalizedMessage());
                }
                break;
                
            case "stop":
                try {
                    // The URL is cleared before shutdown, so it is already null even if shutdown
                    // then throws and the buttons keep their running state.
                    sipService.setProvisioningUrl(null);
                    sipService.shutdown();
                    stopButton.setEnabled(false);
                    startButton.setEnabled(true);
                    provisioningField.setEditable(true);
                    addLog("Servicio parado");
                } catch(Exception ex) {
                    addLog("ERROR: "+ex.getLocalizedMessage());
                }
                break;
                
        }
    }

    
    public void addLog(String line) {
        // Called both from button handlers and from the SIP stack's threads; off the event
        // dispatch thread it re-posts itself with invokeLater, so the text area is only touched on
        // that thread.
        if (!SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater(() -> addLog(line));
            return;
        }
        // Each entry starts with the wall-clock time, e.g. "Servicio parado" logged at 14:05:09
        // appends "14:05:09 - Servicio parado" and a newline.
        SimpleDateFormat formatter=new SimpleDateFormat("HH:mm:ss");
        logTxtArea.append(formatter.format(new Date()));
        logTxtArea.append(" - ");
        logTxtArea.append(line);
        logTxtArea.append("\n");
    }
    
    /**
     * 
     * @return la URL validada o null si no vale
     */
    private String validateUrl() {
        String url = provisioningField.getText();
        if (url == null) {
            return null;
        }
        url = url.trim();
        if (url.startsWith("https://") && url.length() > 8) {
            return url;
        }

        if (url.startsWith("http://") && url.length() > 7) {
            return url;
        }
        return null;
    }
    
}
