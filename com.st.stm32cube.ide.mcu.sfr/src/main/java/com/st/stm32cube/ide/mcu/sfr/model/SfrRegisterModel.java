/*
 * Builds and holds one in-memory tree of special function registers for the workbench's current
 * project by reading CMSIS-SVD XML. A workbench selection listener maps the selected launch,
 * resource or editor file to a project, and refresh reloads only when that project differs from
 * the current one or when forced, then notifies the registered listeners. A reload clears the tree
 * and the interrupt map, then parses the CPU core file from the product database providers, then
 * the device file from project preferences or the product database default, then an optional
 * custom file. Files with schemaVersion 1.0 to 1.3 go through the SVD parser, which handles
 * derivedFrom, inheritance from device to peripheral to register to field, and dim arrays; any
 * other file goes through the older 0.9 layout. Interrupts from all parsed files are collected in
 * one map keyed by the decimal exception number.
 */
package com.st.stm32cube.ide.mcu.sfr.model;

import com.st.stm32cube.common.logger.MCULoggerPlugin;
import com.st.stm32cube.ide.mcu.ide.core.TargetHelper;
import com.st.stm32cube.ide.mcu.productdb.core.Core;
import com.st.stm32cube.ide.mcu.productdb.registry.ProductDbAccessProvider;
import com.st.stm32cube.ide.mcu.productdb.registry.ProductDbRegistry;
import com.st.stm32cube.ide.mcu.sfr.Activator;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.file.NoSuchFileException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ProjectScope;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.ListenerList;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.IScopeContext;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.internal.ui.DebugUIPlugin;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.IPartService;
import org.eclipse.ui.ISelectionListener;
import org.eclipse.ui.ISelectionService;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.WorkbenchException;
import org.eclipse.ui.XMLMemento;

/**
 * Singleton selection listener; resetRegisterModel swaps in a new root node and a new interrupt
 * map on every reload, so callers should fetch getInvisibleRoot and getIrqInfo again after
 * svdModelChanged instead of keeping old references.
 */
public class SfrRegisterModel implements ISelectionListener {

  private static final String EMPTY_STRING = ""; //$NON-NLS-1$

  //The root node 
  private SfrTreeNode invisibleRoot;
  // The current project
  private IProject currentProject;

  /**
   * Listeners receive svdModelChanged after every reload, including reloads whose files failed to
   * load.
   */
  private ListenerList<ISfrRegisterModelListener> fEventListener;
  /**
   * Keyed by the decimal string of the exception number; a later parsed interrupt with the same
   * number replaces the earlier entry, and files are parsed in the order core, device, custom.
   */
  private Map<String, SfrPeripheralIRQ> irqMap;
  
  /**
   * When false, selectionChanged returns at once, so the model stays on its current project until
   * refresh or propertiesChanged is called.
   */
  private boolean fHandleSelectionChanged = true;
  
  /**
   * Created lazily by getInstance, which is synchronized so only one instance registers itself as
   * a selection listener.
   */
  private static SfrRegisterModel fSfrRegisterModel = null;

  private SfrRegisterModel() {
    invisibleRoot = new SfrTreeNode(EMPTY_STRING, EMPTY_STRING, this);
    currentProject = null;
    // The listener list must exist before selectionChanged runs below, because a reload triggered
    // there ends in notifyListeners, which iterates this list.
    fEventListener = new ListenerList<>();
    IWorkbench wb = PlatformUI.getWorkbench();
    if (wb != null) {
      IWorkbenchWindow win = wb.getActiveWorkbenchWindow();
      if (win != null) {
        ISelectionService selectionService = win.getSelectionService();
        // Feeding the current selection in right away loads the model for a project that is
        // already selected when the singleton is first created; with no workbench or no active
        // window, the model stays empty until refresh is called.
        selectionChanged(null, selectionService.getSelection());
        selectionService.addSelectionListener(this);
      }
    }
  }
 
  /**
   * Read device info from SVD file.
   *  
   */
  private synchronized void initRegisterModel(IProject project) { 
    // Resetting before the checks means a null project, or a project without an MCU, leaves an
    // empty model rather than the previous project's tree.
    this.resetRegisterModel();
    if (project == null) {
      return;
    }
    //Skip projects without an MCU
    try {
      // Only used as a probe: any exception means the project has no MCU, and the model is left
      // empty; the returned value is not kept.
      TargetHelper.getMcu(project);
    } catch (Exception e) { 
      return;
    }
    // Core and device loads sit in separate try blocks so a missing core file does not stop the
    // device file from loading; parse has already logged at ERROR, so these catches only add an
    // INFO entry.
    try {
      loadCoreFile(project);      
    } catch (Exception e) {
      this.log(IStatus.INFO, e.getMessage(), e);
    }
    try {
      loadDeviceFile(project);      
    } catch (Exception e) {
      this.log(IStatus.INFO, e.getMessage(), e);
    }
    //Load custom SVD file 
    loadCustomFile(project); 


  }

  /**
   * A new map is created instead of clearing the old one, so a map obtained earlier from
   * getIrqInfo keeps the previous project's entries.
   */
  private void resetRegisterModel(){
    if(invisibleRoot != null) {
      invisibleRoot.removeChildren();
      invisibleRoot = new SfrTreeNode(EMPTY_STRING, EMPTY_STRING, this);
    }
    irqMap = new HashMap<>();
  }


  public static synchronized SfrRegisterModel getInstance(){
    if (fSfrRegisterModel == null) {
      fSfrRegisterModel = new SfrRegisterModel();
    }
    return fSfrRegisterModel;
  }

  /**
   * Get the invisible root node. Important: The first child level of the invisible root
   * is device.  
   */
  public SfrTreeNode getInvisibleRoot() {
    // Each file that parses successfully adds one device child here, in load order; a 0.9 file
    // adds one only if it has peripheral groups.
    return invisibleRoot;
  }
  
  public IProject getCurrentProject(){
    // The project last passed to refresh, which may be null or a project whose files failed to
    // load.
    return currentProject;
  }

  
  /**
   * Reads svd_file_path from project-scoped preferences; an unset, empty or whitespace-only value
   * counts as unset, and null is returned for that or for an unreadable file, so loadDeviceFile
   * falls back to the product database default.
   */
  private XMLMemento getDeviceFileFromProperties(IProject project){
    if(project != null) {
      IScopeContext projectScope = new ProjectScope(project);
      IEclipsePreferences node = projectScope.getNode("com.st.stm32cube.ide.mcu.sfr"); //$NON-NLS-1$
      if(node != null){
        String filename = node.get("svd_file_path", EMPTY_STRING); //$NON-NLS-1$
        if(filename != null  && !filename.trim().isEmpty()) {
          return this.getXmlMemento(filename);
        }
      }
    }
    return null;
  }
  
  /**
   * Get XML memento from XML file or URL. 
   */
  private XMLMemento getXmlMemento(String filename){
    // The name is first opened as a local file; any IOException, including file not found, retries
    // it as a URL, and a plain path that is not a valid URL fails there too and is logged. A
    // WorkbenchException from either parse reaches the outer catch.
    try { 
      try (Reader reader = new InputStreamReader(new FileInputStream(filename))) {
        return XMLMemento.createReadRoot(reader);
      } catch (IOException e) {
        try {
          URL url = new URL(filename);
          try (Reader reader = new InputStreamReader(url.openStream())) {
            return XMLMemento.createReadRoot(reader);
          }
        } catch (IOException e1) {
          // Could not find file
          MCULoggerPlugin.logException("com.st.stm32cube.ide.mcu.sfr", e, "Unable to read SVD file " + filename); //$NON-NLS-1$ //$NON-NLS-2$
        }
      }
    }catch(WorkbenchException e){
      //Could not parse file
      MCULoggerPlugin.logException("com.st.stm32cube.ide.mcu.sfr", e, "Unable to parse SVD file " + filename); //$NON-NLS-1$ //$NON-NLS-2$
    }
    // Reached when neither the file nor the URL could be opened, or when the content could not be
    // parsed; the failure is logged and callers treat null as no file configured.
    return null;
  }
  
  /**
   * Load default file for current project. 
   * According to product DB.
   */
  private XMLMemento getDefaultDeviceFile(IProject project) {
    // The SVD name comes from the project's Core and is looked up through getSfrRootNode; any
    // failure is logged and turned into null, so a missing file produces both this log entry and
    // the one from getSfrRootNode.
    try {
      Core core = TargetHelper.getCore(project).orElse(null);
      if (core != null) {
        XMLMemento xml = getSfrRootNode(core.getSvd().getName()).orElse(null);
        if (xml != null) {
          return xml;
        } else {
          log(IStatus.ERROR, "Failed to read XML for default SVD-file. Project: " + project); //$NON-NLS-1$
        }
      } else {
        log(IStatus.ERROR, "Failed to get SVD info for project " + project); //$NON-NLS-1$
      }
    } catch (CoreException e) {
      MCULoggerPlugin.logException("com.st.stm32cube.ide.mcu.sfr", e, //$NON-NLS-1$
          "Failed to get SVD info for project " + project); //$NON-NLS-1$
    }
    return null;
  }
  
  /**
   * Providers are tried in registry order and the first one that yields a parsed file wins;
   * NoSuchFileException moves on quietly, while other read or parse errors are logged and also
   * move on. For example, if the first provider has no such file and the second parses it, the
   * second's result is returned.
   */
  private Optional<XMLMemento> getSfrRootNode(String svdPath) {
    if(svdPath != null) {
      for (ProductDbAccessProvider svdProvider : ProductDbRegistry.getInstance().getSvdProviders()) {
        try (InputStreamReader svdFileReader = new InputStreamReader(svdProvider.getInputStream(svdPath))){
          return Optional.ofNullable(XMLMemento.createReadRoot(svdFileReader)); 
        } catch (NoSuchFileException ignored) {
          // File not found, let's go to the next DB 
        } catch (IOException | WorkbenchException e) {
          MCULoggerPlugin.logException("com.st.stm32cube.ide.mcu.sfr", e, //$NON-NLS-1$
              "Unable to read SVD file " + svdPath); //$NON-NLS-1$
        }
      }
    }
    // Reached only when svdPath is null or no provider returned a parsed file.
    MCULoggerPlugin.logErrorMessage("com.st.stm32cube.ide.mcu.sfr","Unable to find SVD file " + svdPath) ; //$NON-NLS-1$ //$NON-NLS-2$
    return Optional.empty();
  }


  /**
   * A missing child or missing text gives the NO_VALUE sentinel instead of null, which is why
   * callers test isDefined().
   */
  private SfrHexOrDecimal getChildTextHexOrDec(IMemento node, String tagName) {
    String valStr = getChildText(node, tagName);
    if (valStr != null) {
      return SfrHexOrDecimal.fromString(valStr);
    }
    return SfrHexOrDecimal.NO_VALUE;
  }
     
  private String getChildText(IMemento node, String tagName) {
    return getChildText(node, tagName, null);
  }
   
  /**
   * Returns defaultVal when the node is null, the child is absent, or the child has no text; the
   * text is not trimmed, so callers that validate access strings trim it themselves.
   */
  private String getChildText(IMemento node, String tagName, String defaultVal) {
    if (node != null) {
      IMemento child = node.getChild(tagName);
      if (child != null) {
        String childText = child.getTextData();
        if (childText != null) {
          return childText;
        }
      }
    }
    return defaultVal;
  }
  
  /**
   * Never returns null, so for-each loops stay valid when the parent is missing, such as a device
   * without a peripherals element; the list returned from the array is fixed-size and must not be
   * added to.
   */
  private List<IMemento> getChildren(IMemento node, String tagName) {
    if (node != null) {
      IMemento[] children = node.getChildren(tagName);
      if (children != null) {
        return Arrays.asList(children);
      }
    }
    return Collections.emptyList();
  }
  
  /**
   * Children are searched before templates; dim array templates are stored only as templates,
   * under their unexpanded %s name, so a derivedFrom naming the template still resolves. Only
   * nodes added so far are found, so a derivedFrom must name an element that appears earlier in
   * the file.
   */
  private SfrTreeNode findChildWithName(SfrTreeNode node, String name) {
    if ((node != null) && (name != null)) {

      SfrTreeNode result = findChildWithName(node.getChildren(), name);

      if (result == null) {
        result = findChildWithName(node.getTemplates(), name);
      }
      return result;
    }
    return null;
  }
  
  
  /**
   * Exact, case-sensitive match on getName; with duplicate names the first one in list order is
   * returned.
   */
  private SfrTreeNode findChildWithName(List<SfrTreeNode> list, String name) {
    if ((list != null) && (name != null)) {
      return list.stream()
          .filter(node -> name.equals(node.getName()))
          .findFirst()
          .orElse(null);
    }
    return null;
  }  

  
  /*
   * SVD XML file parsing for CMSIS version 0.9 (pre SVD) 
   */
  private void parseCMSIS_0_9(IMemento memDevice){
    
    // The device name defaults to an empty string so it is never null; the other device properties
    // may be null or NO_VALUE.
    String deviceName = getChildText(memDevice, "name",""); //$NON-NLS-1$ //$NON-NLS-2$
    String deviceDescr = getChildText(memDevice,"description"); //$NON-NLS-1$
    String deviceVersion = getChildText(memDevice,"version"); //$NON-NLS-1$
    // Every register of this device receives register_size alongside its own size in the
    // constructor below.
    SfrHexOrDecimal deviceRegisterSize = getChildTextHexOrDec(memDevice,"register_size"); //$NON-NLS-1$
    
    SfrDevice sfrDevice = new SfrDevice(deviceName, deviceDescr, deviceVersion, deviceRegisterSize);
    
    // The 0.9 layout nests device, peripheral_group, peripheral, register and bitfield, with all
    // properties passed to constructors; there is no derivedFrom, no dim and no interrupt
    // handling, so irqMap is untouched.
    for(IMemento memPeriphGroup: this.getChildren(memDevice, "peripheral_group")){ //$NON-NLS-1$
    
      String periphGroupName = getChildText(memPeriphGroup,"name"); //$NON-NLS-1$
      String periphGroupDescr = getChildText(memPeriphGroup,"description"); //$NON-NLS-1$
      
      SfrPeriphGroup sfrPeriphGroup = new SfrPeriphGroup(periphGroupName, periphGroupDescr);

      for(IMemento memPeripheral: getChildren(memPeriphGroup,"peripheral")){ //$NON-NLS-1$
    
        String periphName = getChildText(memPeripheral, "name"); //$NON-NLS-1$
        String periphDescr = getChildText(memPeripheral, "description"); //$NON-NLS-1$
        SfrHexOrDecimal periphBaseAdr = getChildTextHexOrDec(memPeripheral, "base_address"); //$NON-NLS-1$
        SfrHexOrDecimal  periphEndAdr = getChildTextHexOrDec(memPeripheral, "end_address"); //$NON-NLS-1$
        SfrHexOrDecimal  periphSize = getChildTextHexOrDec(memPeripheral, "size"); //$NON-NLS-1$
        
        SfrPeripheral sfrPeriph = new SfrPeripheral(periphName, periphDescr, periphBaseAdr, periphEndAdr, periphSize);

        for(IMemento memRegister: getChildren(memPeripheral,"register")){ //$NON-NLS-1$
          
          String regName = getChildText(memRegister, "name"); //$NON-NLS-1$
          String regDescr = getChildText(memRegister, "description"); //$NON-NLS-1$
          SfrHexOrDecimal regAddress = getChildTextHexOrDec(memRegister, "address"); //$NON-NLS-1$
          SfrHexOrDecimal regSize = getChildTextHexOrDec(memRegister, "size"); //$NON-NLS-1$
          String regAccessPerm = getChildText(memRegister, "access_permission"); //$NON-NLS-1$
          String regAccessTypes = getChildText(memRegister, "access_types"); //$NON-NLS-1$
          SfrHexOrDecimal regResetVal = getChildTextHexOrDec(memRegister, "reset_value"); //$NON-NLS-1$
          SfrHexOrDecimal regOffset = getChildTextHexOrDec(memRegister, "offset"); //$NON-NLS-1$
          
          SfrRegister sfrRegister = new SfrRegister(regName, regDescr, regAddress, regSize, regAccessPerm, regAccessTypes,
              regResetVal, regOffset, deviceRegisterSize, this);

          for(IMemento memBitField: getChildren(memRegister,"bitfield")){ //$NON-NLS-1$
            
            String bitFieldName = getChildText(memBitField, "name"); //$NON-NLS-1$
            String bitFieldDescr = getChildText(memBitField, "description"); //$NON-NLS-1$
            SfrHexOrDecimal bitFieldLsb = getChildTextHexOrDec(memBitField, "lsb"); //$NON-NLS-1$
            SfrHexOrDecimal bitFieldSize = getChildTextHexOrDec(memBitField, "size"); //$NON-NLS-1$
            String bitFieldAccessPerm = getChildText(memBitField, "access_permission"); //$NON-NLS-1$
            SfrHexOrDecimal bitFieldResetVal = getChildTextHexOrDec(memBitField, "reset_value"); //$NON-NLS-1$
            SfrHexOrDecimal bitFieldMsb = getChildTextHexOrDec(memBitField, "msb"); //$NON-NLS-1$
            
            SfrBitField sfrBitField = new SfrBitField(bitFieldName, bitFieldDescr, bitFieldLsb, bitFieldSize,
                bitFieldAccessPerm, bitFieldResetVal, bitFieldMsb);
            
            sfrRegister.addChild(sfrBitField);
          }
          
          // If all bitfields are read only, make the register read only
          boolean allReadOnly = sfrRegister.hasChildren() && sfrRegister.getChildren().stream()
              .map(node -> ((SfrBitField)node).getAccessPermission())
              .allMatch(perm -> SfrRegister.ACCESS_PERM_RO.equals(perm));
          if(allReadOnly) {
            sfrRegister.setAccessPermission(SfrRegister.ACCESS_PERM_RO);
          }
          
          sfrPeriph.addChild(sfrRegister);        
        }
        
        sfrPeriphGroup.addChild(sfrPeriph);
      }
      
      sfrDevice.addChild(sfrPeriphGroup);
    }
    // Adding only a device with groups lets parse tell a file that is not in this layout from one
    // that parsed.
    if (sfrDevice.hasChildren()) addDeviceToModel(sfrDevice);
  }
  
  /*  SVD XML parsing for CMSIS versions 1.0 - 1.3
      Interrupt value according to SVD standard is zero based where the first device interrupt has value 0.
      Unless interruptAsVector is set, 16 is added to get the exception number.
  */ 
  private void parseCMSIS_SVD_1_0_Alpha(IMemento memDevice, boolean interruptAsVector) throws Exception{
    // Each peripheral is built as a copy or a new node, then its own values override, then missing
    // values are inherited from the device; registers and fields repeat this pattern one level
    // down. Any exception aborts the whole file, and the device is not added because
    // addDeviceToModel runs only at the end, though interrupts already put into irqMap stay.
    String deviceName = getChildText(memDevice, "name",""); //$NON-NLS-1$ //$NON-NLS-2$
    String deviceVersion = getChildText(memDevice, "version"); //$NON-NLS-1$
    String deviceDescr = getChildText(memDevice, "description"); //$NON-NLS-1$
    String deviceAddrUbits = getChildText(memDevice, "addressUnitBits"); //$NON-NLS-1$
    SfrHexOrDecimal deviceWidth = getChildTextHexOrDec(memDevice, "width"); //$NON-NLS-1$
    SfrHexOrDecimal deviceSize = getChildTextHexOrDec(memDevice, "size"); //$NON-NLS-1$
    String deviceAccess = getChildText(memDevice, "access"); //$NON-NLS-1$
    SfrHexOrDecimal deviceResetVal = getChildTextHexOrDec(memDevice, "resetValue"); //$NON-NLS-1$
    String deviceResetMask = getChildText(memDevice, "resetMask"); //$NON-NLS-1$
    
    SfrDevice sfrDevice = new SfrDevice(deviceName, deviceDescr);
    sfrDevice.setVersion(deviceVersion);
    sfrDevice.setAddrUnitBits(deviceAddrUbits);
    sfrDevice.setWidth(deviceWidth);
    sfrDevice.setSize(deviceSize);
    // Access is stored only when the trimmed text is a valid CMSIS access value; otherwise it
    // stays null, peripherals inherit that null, and registers then fall back to read-write.
    sfrDevice.setAccess(deviceAccess != null && CMSISUtil.validAccessPermission(deviceAccess.trim()) ? CMSISUtil.getModelAccessPermission(deviceAccess.trim()) : null);
    sfrDevice.setResetValue(deviceResetVal);
    sfrDevice.setResetMask(deviceResetMask);
    
    // May be null; getChildren turns that into an empty list, and the device is still added with
    // no peripherals.
    IMemento memPeripherals = memDevice.getChild("peripherals"); //$NON-NLS-1$
    
    for(IMemento memPeripheral: this.getChildren(memPeripherals, "peripheral")){ //$NON-NLS-1$
      
      List<IMemento> memPeriphAddrBlk = getChildren(memPeripheral, "addressBlock"); //$NON-NLS-1$
      IMemento memPeriphRegisters = memPeripheral.getChild("registers"); //$NON-NLS-1$
      String periphName = getChildText(memPeripheral, "name"); //$NON-NLS-1$
      SfrHexOrDecimal periphBaseAddr  = getChildTextHexOrDec(memPeripheral, "baseAddress"); //$NON-NLS-1$
      String periphDescr = getChildText(memPeripheral, "description"); //$NON-NLS-1$
      // derivedFrom is an XML attribute, read with getString, not a child element.
      String periphDerivedFromId = memPeripheral.getString("derivedFrom"); //$NON-NLS-1$
      String periphVersion = getChildText(memPeripheral, "version"); //$NON-NLS-1$
      String periphDisableCond = getChildText(memPeripheral, "disableCondition"); //$NON-NLS-1$
      getChildText(memPeripheral, "prependToName"); //$NON-NLS-1$
      getChildText(memPeripheral, "appendToName"); //$NON-NLS-1$
      // Kept as text and converted only when present, so a derived peripheral without its own size
      // keeps the size of the copy.
      String periphSize = getChildText(memPeripheral, "size"); //$NON-NLS-1$
      String periphAccess = getChildText(memPeripheral, "access"); //$NON-NLS-1$
      SfrHexOrDecimal periphResetVal = getChildTextHexOrDec(memPeripheral, "resetValue"); //$NON-NLS-1$
      String periphResetMsk = getChildText(memPeripheral, "resetMask"); //$NON-NLS-1$
      
      List<IMemento> memPeriphIrqs = getChildren(memPeripheral, "interrupt"); //$NON-NLS-1$
      
      SfrPeripheral sfrPeripheral;

      // A derived peripheral starts as getCopy of the named earlier peripheral of this device; the
      // setters below override only what this element specifies.
      if (periphDerivedFromId != null) {
        SfrPeripheral parentPeriph = (SfrPeripheral)this.findChildWithName(sfrDevice,periphDerivedFromId);
        if (parentPeriph == null) {
          throw new Exception("XML parse error. Derived from = " + periphDerivedFromId + " not found");
        }
        sfrPeripheral = parentPeriph.getCopy();
      } else { 
        sfrPeripheral = new SfrPeripheral(periphName, periphDescr);
      }
      
      // Always use "name" even if "derivedFrom" is used
      if (periphName == null || periphBaseAddr  == null || !periphBaseAddr.isDefined() ) {
        throw new Exception("XML parse error. Peripheral name or base address missing");
      }

      sfrPeripheral.setName(periphName);
      sfrPeripheral.setBaseAddress(periphBaseAddr);

      // overwrite inherited descr.
      if (periphDescr != null) sfrPeripheral.setDescription(periphDescr);
      
      // AddressBlock handling
      List<SfrPeripheralAddressBlock> blockList = memPeriphAddrBlk.stream()
          .map(mem -> {
            String blockOffset = getChildText(mem, "offset"); //$NON-NLS-1$
            String blockSize   = getChildText(mem, "size"); //$NON-NLS-1$
            String blockUsage  = getChildText(mem, "usage"); //$NON-NLS-1$
            return new SfrPeripheralAddressBlock(blockOffset,blockSize,blockUsage);
          })
          .collect(Collectors.toList());

      // An empty list leaves any address blocks that came with the copy.
      if (!blockList.isEmpty()) {
        sfrPeripheral.setAddressBlockList(blockList);
      }
      
      // inherited from SvdCommonTagType
      if (periphVersion != null) sfrPeripheral.setVersion(periphVersion);
      if (periphDisableCond != null) sfrPeripheral.setDisableCondition(periphDisableCond);
      if (periphSize != null) {
        sfrPeripheral.setSize(SfrHexOrDecimal.fromString(periphSize));
      }
      if (periphAccess != null && CMSISUtil.validAccessPermission(periphAccess.trim())){
        sfrPeripheral.setAccess(CMSISUtil.getModelAccessPermission(periphAccess.trim()));
      }
      // inherited from RegPropertiesGroupTagType
      if (periphResetVal != null && periphResetVal.isDefined()) {
        sfrPeripheral.setResetValue(periphResetVal);
      }
      if (periphResetMsk != null) sfrPeripheral.setResetMask(periphResetMsk);
      
      // Check for inherited properties that needs to be set
      if (sfrPeripheral.getSize() == null || !sfrPeripheral.getSize().isDefined()) {
        sfrPeripheral.setSize(sfrDevice.getSize());
      }
      
      if (sfrPeripheral.getAccess() == null) {
        sfrPeripheral.setAccess(sfrDevice.getAccess());
      }    
      
      if (sfrPeripheral.getResetValue() == null || !sfrPeripheral.getResetValue().isDefined()) {
        sfrPeripheral.setResetValue(sfrDevice.getResetValue());
      }
      
      if (sfrPeripheral.getResetMask() == null) {                   
        sfrPeripheral.setResetMask(sfrDevice.getResetMask());     
      }
      
      // Remove connection with derived from
      if (memPeriphRegisters  != null) sfrPeripheral.removeChildren();
      
      // Handle IRQ
      List<SfrPeripheralIRQ> irqList = new ArrayList<>();

      for(IMemento memPeriphIrq: memPeriphIrqs){

        String irqName = getChildText(memPeriphIrq, "name"); //$NON-NLS-1$
        SfrHexOrDecimal irqValue = getChildTextHexOrDec(memPeriphIrq, "value"); //$NON-NLS-1$
        // SVD interrupt numbers are 0 - max,
        // conversion is SVD interrupt number + 16 = exception number
        if (!interruptAsVector) {
          try{
            long irqValueLong = irqValue.longValue();
            irqValue = SfrHexOrDecimal.fromLong(irqValueLong + 16L);
          } catch (Exception irqExc){
            throw new Exception("XML parse error (" + sfrPeripheral.getName() + ")." + " Invalid interrupt value.");
          }
        }
       
        // Interrupts without a name or defined value are skipped silently; each is recorded under
        // this peripheral's own name, not the name of a derivedFrom source.
        if (irqName != null && irqValue != null && irqValue.isDefined()) {
          SfrPeripheralIRQ sfrIrq = new SfrPeripheralIRQ(periphName ,irqName, irqValue);
          irqList.add(sfrIrq);
          irqMap.put(irqValue.decString(), sfrIrq);
        }
      }
      // The interrupt list is replaced only when this peripheral declares interrupts, so a derived
      // peripheral without any keeps its copy's list.
      if (!irqList.isEmpty()) sfrPeripheral.setIrqList(irqList);

      // Handle registers 
      if (memPeriphRegisters != null) {
        for(IMemento memRegister: memPeriphRegisters.getChildren("register")){ //$NON-NLS-1$
          
          String regDerivedFromId = memRegister.getString("derivedFrom"); //$NON-NLS-1$
          IMemento memRegFields = memRegister.getChild("fields"); //$NON-NLS-1$
          String regName = getChildText(memRegister, "name"); //$NON-NLS-1$
          String regDescr = getChildText(memRegister, "description"); //$NON-NLS-1$
          SfrHexOrDecimal regAddrOffset = getChildTextHexOrDec(memRegister, "addressOffset"); //$NON-NLS-1$
          SfrHexOrDecimal regSize = getChildTextHexOrDec(memRegister, "size"); //$NON-NLS-1$
          String regAccess = getChildText(memRegister, "access"); //$NON-NLS-1$
          SfrHexOrDecimal regResetVal = getChildTextHexOrDec(memRegister, "resetValue"); //$NON-NLS-1$
          String regResetMask = getChildText(memRegister, "resetMask"); //$NON-NLS-1$
          SfrHexOrDecimal regDim = getChildTextHexOrDec(memRegister, "dim"); //$NON-NLS-1$
          SfrHexOrDecimal regDimIncr = getChildTextHexOrDec(memRegister, "dimIncrement"); //$NON-NLS-1$
          String regDimIndex = getChildText(memRegister, "dimIndex"); //$NON-NLS-1$
          String regDispName = getChildText(memRegister, "displayName"); //$NON-NLS-1$
          String regAltGrp = getChildText(memRegister, "alternateGroup"); //$NON-NLS-1$
          String regModWriteVal = getChildText(memRegister, "modifiedWriteValues"); //$NON-NLS-1$
          String regWriteConstr = getChildText(memRegister, "writeConstraint"); //$NON-NLS-1$
          String regReadAction = getChildText(memRegister, "readAction"); //$NON-NLS-1$

          SfrRegister sfrRegister;
          if (regDerivedFromId != null) {

            // Resolved among the registers and templates already added to this peripheral; copied
            // registers were removed above, so only earlier registers of this element can match.
            SfrRegister parentReg = (SfrRegister)this.findChildWithName(sfrPeripheral,regDerivedFromId);
            if (parentReg == null) {
              throw new Exception("XML parse error. Derived from = " + regDerivedFromId + " not found");
            }
            sfrRegister = parentReg.getCopy();
          } else {
            sfrRegister = new SfrRegister(regName, regDescr, this);
          }
          
          // Always use "name" even if "derivedFrom" is used
          if (regName == null || regAddrOffset == null || !regAddrOffset.isDefined() ) {
            throw new Exception("XML parse error. Peripheral name or base address missing");
          }

          sfrRegister.setName(regName);
          sfrRegister.setAddressOffset(regAddrOffset);
          // The absolute address is computed from the peripheral's final base address and this
          // offset, so it is correct for derived peripherals too.
          sfrRegister.setAddress(SfrViewUtil.getAbsoluteAddress(sfrPeripheral.getBaseAddress(), regAddrOffset));
          
          // Absent or invalid access leaves the copy's value, or null for a new register, which
          // the fallback below then fills.
          if (regAccess != null && CMSISUtil.validAccessPermission(regAccess.trim())) {
            sfrRegister.setAccessPermission(CMSISUtil.getModelAccessPermission(regAccess.trim()));
          } 
          if (regDescr != null) sfrRegister.setDescription(regDescr);
          
          // A register size of 0 is treated as 32
          if (regSize != null && regSize.isDefined()) {                   
            if(regSize.intValue() == 0) {
              regSize = SfrHexOrDecimal.fromLong(32L);
            }    
            sfrRegister.setSize(regSize);
          }
          
          if (regResetVal != null && regResetVal.isDefined()) sfrRegister.setResetValue(regResetVal);
          if (regResetMask != null) sfrRegister.setResetMask(regResetMask);
          
          if (regDim != null && regDim.isDefined()) sfrRegister.setDim(regDim);
          if (regDimIncr != null && regDimIncr.isDefined()) sfrRegister.setDimIncrement(regDimIncr);
          if (regDimIndex != null) sfrRegister.setDimIndex(regDimIndex);
          if (regDispName != null) sfrRegister.setDisplayName(regDispName);
          if (regAltGrp != null) sfrRegister.setAlternateGroup(regAltGrp);
          if (regModWriteVal != null) sfrRegister.setModWriteValues(regModWriteVal);
          if (regWriteConstr != null) sfrRegister.setWriteConstraints(regWriteConstr);
          // More complex
          if (regReadAction != null) { 
            sfrRegister.setReadAction(regReadAction);
            sfrRegister.setReadActionFlag(true);
          } else {
            sfrRegister.setReadAction(EMPTY_STRING);
            sfrRegister.setReadActionFlag(false);
          }
          
          // Check for inherited properties that needs to be set
          if (sfrRegister.getSize() == null || !sfrRegister.getSize().isDefined()) {

            sfrRegister.setSize(sfrPeripheral.getSize());
          }
          
          // Access falls back in order: register, then peripheral, which already fell back to
          // device, then read-write.
          if (sfrRegister.getAccessPermission() == null) {                   
            if (sfrPeripheral.getAccess() != null) {
              sfrRegister.setAccessPermission(sfrPeripheral.getAccess());
            } else {
              sfrRegister.setAccessPermission(SfrRegister.ACCESS_PERM_RW);
            }
          }
          
          if (sfrRegister.getResetValue() == null || !sfrRegister.getResetValue().isDefined()) {                   
            sfrRegister.setResetValue(sfrPeripheral.getResetValue());
          }
          
          if (sfrRegister.getResetMask() == null) {                   
            sfrRegister.setResetMask(sfrPeripheral.getResetMask());     
          }

          // Fields are rebuilt only when a fields element is present; a derived register without
          // one keeps its copied fields.
          if (memRegFields != null) {
            // Remove connection with derived from 
            sfrRegister.removeChildren();
            
            for(IMemento memField: getChildren(memRegFields, "field")){ //$NON-NLS-1$
              String fieldName = getChildText(memField, "name"); //$NON-NLS-1$
              String fieldDescr = getChildText(memField, "description"); //$NON-NLS-1$
              SfrHexOrDecimal fieldBitOffset = getChildTextHexOrDec(memField, "bitOffset"); //$NON-NLS-1$
              SfrHexOrDecimal fieldBitWidth  = getChildTextHexOrDec(memField, "bitWidth"); //$NON-NLS-1$
              SfrHexOrDecimal fieldLsb = getChildTextHexOrDec(memField, "lsb"); //$NON-NLS-1$
              SfrHexOrDecimal fieldMsb = getChildTextHexOrDec(memField, "msb"); //$NON-NLS-1$
              String fieldBitRange    = getChildText(memField,"bitRange"); //$NON-NLS-1$
              // Field derivedFrom is resolved among fields already added to this register, since
              // its children were just cleared.
              String fieldDerivedFromId = memField.getString("derivedFrom"); //$NON-NLS-1$
              String fieldAccess = getChildText(memField, "access"); //$NON-NLS-1$
              String fieldModWriteValues = getChildText(memField, "modifiedWriteValues"); //$NON-NLS-1$
              String fieldWriteConstraint = getChildText(memField, "writeConstraint"); //$NON-NLS-1$
              String fieldReadAction = getChildText(memField, "readAction"); //$NON-NLS-1$
              
              SfrBitField sfrBitField;
              if (fieldDerivedFromId != null) {
                SfrBitField parentBitField = (SfrBitField)this.findChildWithName(sfrRegister,fieldDerivedFromId);
                if (parentBitField == null) {
                  throw new Exception("XML parse error. Derived from = " + fieldDerivedFromId + " not found");
                }
                sfrBitField = parentBitField.getCopy();
              }  else { 
                sfrBitField = new SfrBitField(fieldName, fieldDescr, this);
              }
              // The name check comes after building the field, so a derived field without its own
              // name still fails.
              if(fieldName == null) {
                throw new Exception("XML parse error. Field name missing");
              }
              
              sfrBitField.setName(fieldName);
              if (fieldDescr != null) sfrBitField.setDescription(fieldDescr);
              
              // check bit def format
              if (fieldBitOffset.isDefined() && fieldBitWidth.isDefined()) {
                sfrBitField.setLsb(fieldBitOffset);                   
                sfrBitField.setSize(fieldBitWidth);                 
              } else if (fieldLsb.isDefined() && fieldMsb.isDefined()) {
                sfrBitField.setLsb(fieldLsb); 
                sfrBitField.setSize(SfrHexOrDecimal.fromLong(Math.abs(fieldLsb.longValue() - fieldMsb.longValue()) + 1));
              } else if (fieldBitRange != null && CMSISUtil.validBitRangeFormat(fieldBitRange)) {
                // Handle [MSB:LSB] format
                fieldBitRange = fieldBitRange.substring(1,fieldBitRange.length()-1);
                String[] parts = fieldBitRange.split(":");
                long msb =CMSISUtil.parseHexOrDecimal(parts[0]);
                long lsb = CMSISUtil.parseHexOrDecimal(parts[1]);
                sfrBitField.setLsb(SfrHexOrDecimal.fromLong(lsb));
                sfrBitField.setSize(SfrHexOrDecimal.fromLong(Math.abs(lsb - msb) + 1));
                
              } else if (fieldDerivedFromId != null && !fieldBitWidth.isDefined()) {
                // Derived field without width keeps the inherited size, only the offset is set
                sfrBitField.setLsb(fieldBitOffset);
              } else {
                // Any other combination aborts the whole file.
                throw new Exception("XML parse error. Field size info missing or incorrect format");
              }
              
              if (fieldAccess != null && CMSISUtil.validAccessPermission(fieldAccess.trim())) {
                sfrBitField.setAccessPermission(CMSISUtil.getModelAccessPermission(fieldAccess.trim()));
              }
              if (fieldModWriteValues != null)  sfrBitField.setModifiedWriteValues(fieldModWriteValues);
              if (fieldWriteConstraint != null) sfrBitField.setWriteConstraint(fieldWriteConstraint);
              
              if (fieldReadAction != null) {
                sfrBitField.setReadAction(fieldReadAction);
                sfrRegister.setReadActionFlag(true);
              } else {
                sfrBitField.setReadAction(EMPTY_STRING);
              }
              
              // Fields inherit the register's final access before the read-only check below, so a
              // field without access on a read-only register counts as read-only.
              if (sfrBitField.getAccessPermission() == null) {
                sfrBitField.setAccessPermission(sfrRegister.getAccessPermission());
              }
                            
              sfrRegister.addChild(sfrBitField);
              
            }
            // If all bitfields are read only, make the register read only
            boolean allReadOnly = sfrRegister.getChildren().stream()
                .map(node -> ((SfrBitField)node).getAccessPermission())
                .allMatch(perm -> SfrRegister.ACCESS_PERM_RO.equals(perm));
            
            if(allReadOnly) {
              sfrRegister.setAccessPermission(SfrRegister.ACCESS_PERM_RO);
            }
          }

          // Proceeds as an array only when dim has a numeric value; otherwise the register is
          // added once.
          if (regDim != null && regDim.longValue() != null) {
            // In this case we might need to add multiple registers
            if (regDimIncr != null) {
              String[] dimIndexes = null;
              if (regDimIndex != null) {
                // A comma list such as "A,B,C" is used as given, untrimmed; a range such as "0-3"
                // expands to 0, 1, 2, 3; any other text leaves null and raises the error below.
                // Letters in a range, such as "A-D", make parseInt throw, which also aborts the
                // file. Without dimIndex the indexes are 0 to dim - 1.
                if (regDimIndex.contains(","))
                  dimIndexes = regDimIndex.split(",");
                else {
                  String[] range = regDimIndex.split("-");
                  if (range.length == 2) {
                    int start = Integer.parseInt(range[0].trim());
                    int stop = Integer.parseInt(range[1].trim());
                    dimIndexes = IntStream.rangeClosed(start, stop).mapToObj(i -> Integer.toString(i))
                        .toArray(String[]::new);
                  }
                }
              } else {
                dimIndexes = IntStream.range(0, regDim.intValue()).mapToObj(i -> Integer.toString(i))
                    .toArray(String[]::new);
              }
              if (dimIndexes == null) {
                throw new Exception("XML parse error (" + sfrRegister.getName() + ")." + " illegal dim construct.");
              }
              // The index count must equal dim: dim 4 with "0-3" passes, while "1-3" gives 3
              // indexes and fails.
              if (dimIndexes.length == regDim.intValue()) {
                for (int ctr = 0; ctr < regDim.intValue(); ctr++) {
                  // For name "CH%s_CR", dimIndex "1-2" and dimIncrement 0x20, element 0 is CH1_CR
                  // with offset and address shifted by 0, and element 1 is CH2_CR shifted by 0x20.
                  SfrRegister reg = sfrRegister.getCopy();
                  reg.setName(sfrRegister.getName().replaceAll("%s", dimIndexes[ctr]));
                  // The display name is substituted only when the template has one.
                  if (sfrRegister.getDisplayName() != null)
                    reg.setDisplayName(reg.getDisplayName().replaceAll("%s", dimIndexes[ctr]));
                  reg.setAddress(SfrViewUtil
                      .getAbsoluteAddress(reg.getAddress(), ctr * regDimIncr.longValue()));
                  reg.setAddressOffset(SfrViewUtil.getAbsoluteAddress(regAddrOffset, ctr * regDimIncr.longValue()));
                  sfrPeripheral.addChild(reg);
                }
                // Add template
                sfrPeripheral.addTemplate(sfrRegister);
              } else {
                throw new Exception("XML parse error (" + sfrRegister.getName() + ")." + " dimIndex not matching dim");
              }
            } else {
              throw new Exception("XML parse error (" + sfrRegister.getName() + ")." + " dimIncr mandatory");
            }
          } else {
            sfrPeripheral.addChild(sfrRegister);
          }
        }
      }  else {
        // There were no registers defined, handle potential derived from 
        // In this case the Peripheral node already contains the registers
        // that we must add Absolute address to
        for(SfrTreeNode  child : sfrPeripheral.getChildren()){
          if (child instanceof SfrRegister) {
            SfrRegister tmpReg = (SfrRegister)child;
            // Update the address since this comes from another peripheral
            tmpReg.setAddress(SfrViewUtil.getAbsoluteAddress(sfrPeripheral.getBaseAddress(), tmpReg.getAddressOffset()));
          }
        }
      }

      // A peripheral is added only after its registers are complete, so later peripherals can
      // derive from it.
      sfrDevice.addChild(sfrPeripheral);
    }
    
    // Unlike the 0.9 parser, the device is added even when it has no peripherals.
    addDeviceToModel(sfrDevice);
  }
    
  /**
   * Parse the Core ARM SVD file.
   */
  private void loadCoreFile(IProject project) throws Exception {
    // The core file path is "arm/" plus the CPU core name plus ".svd", searched through the same
    // providers as device files; a missing file throws, while a missing core is only logged.
    Core core = TargetHelper.getCore(project).orElse(null);
    if (core != null) {
      XMLMemento xml = getSfrRootNode("arm/" + core.getCpuCore().toString() + ".svd").orElse(null); //$NON-NLS-1$ //$NON-NLS-2$
      if (xml != null) {
        parse(xml, project.getName());
      } else {
        // Could not find Core SVD file
        throw new Exception("No CPU core XML found for " + core.getCpuCore().toString());//$NON-NLS-1$ 
      }
    } else {
      //Could not find core
      log(IStatus.ERROR, "Failed to get SVD info for project " + project); //$NON-NLS-1$
    }
  }

  /**
   * Load the device file set in the project properties, or else the default device file
   */
  private void loadDeviceFile(IProject project) throws Exception {
    // Preferences win over the product database default; when neither yields XML, the exception is
    // caught and logged by initRegisterModel.
    IMemento xml = null;    
    xml = getDeviceFileFromProperties(project);
    if (xml == null) {
      xml = getDefaultDeviceFile(project);
    }
    
    if (xml == null) {
      //No SVD file available
      String message = "No valid SVD data file found for project: " + project.getName();    //$NON-NLS-1$  
      throw new Exception(message);
    }
    parse(xml, project.getName());
  }
  

  /**
   * Parse SVD  
   */
  @SuppressWarnings("null")
  private void parse(IMemento xml, String projectName) throws Exception {
    // schemaVersion is an attribute of the root element; when absent the empty string routes the
    // file to the 0.9 parser.
    String version = xml.getString("schemaVersion"); //$NON-NLS-1$
    if (version == null) { // Older version may not have this attribute
      version = EMPTY_STRING;
    }
    try {
      // Nothing in this class sets it to true, so the SVD parser always adds 16 to interrupt
      // values.
      boolean interruptAsVector = false;
      switch (version) {
        case "1.0": //$NON-NLS-1$
        case "1.1": //$NON-NLS-1$
        case "1.2": //$NON-NLS-1$
        case "1.3": //$NON-NLS-1$
          parseCMSIS_SVD_1_0_Alpha(xml, interruptAsVector);
          break;
        default:
          // The device count before parsing is compared afterwards to see whether the 0.9 parser
          // added a device.
          int deviceCount = invisibleRoot.getChildren().size();
          this.parseCMSIS_0_9(xml);
          // Only a device with peripheral groups is added, so a file that is not CMSIS 0.9, such
          // as one of another schemaVersion, adds none and is a parse error.
          if (invisibleRoot.getChildren().size() == deviceCount) {
            // The empty exception is caught just below and replaced by the descriptive one.
            throw new Exception();
          }
      }

    } catch (Exception e) {
      // Every failure, from either parser, is logged once at ERROR with its cause and rethrown
      // under the same message.
      String message = "CMSIS-SVD " + version + " parse error for project " + //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
          projectName;
      log(IStatus.ERROR, message, e);
      throw new Exception(message, e);
    }

  }


  /**
   * The custom file is parsed on top of the core and device files; any exception from reading or
   * parsing it is reduced to an info message, so it never stops the reload.
   */
  private void loadCustomFile(IProject project) {
    IScopeContext projectScope = new ProjectScope(project);
    IEclipsePreferences node = projectScope.getNode("com.st.stm32cube.ide.mcu.sfr"); //$NON-NLS-1$
    if(node != null){
      String filename = node.get("svd_custom_file_path", EMPTY_STRING); //$NON-NLS-1$
      if(filename != null && !filename.trim().isEmpty()) {
        try {
          XMLMemento xml = this.getXmlMemento(filename);
          parse(xml, project.getName()); 
        } catch (Exception e) {
          MCULoggerPlugin.logInfoMessage("com.st.stm32cube.ide.mcu.sfr", "Failed to load custom file: " + filename); //$NON-NLS-1$ //$NON-NLS-2$
        } 
      }
    }
  }

  
  /**
   * Devices are appended, so the root's children follow the load order core, device, custom.
   */
  private void addDeviceToModel(SfrTreeNode newDevice) {
    invisibleRoot.addChild(newDevice);
  }
  
  public void addEventListener(ISfrRegisterModelListener listener) {
    // Eclipse ListenerList ignores adding a listener that is already present, so each listener is
    // notified once per reload.
    fEventListener.add(listener);
  }
  
  public void removeEventListener(ISfrRegisterModelListener listener) {
    fEventListener.remove(listener);
  }
  
  /**
   * Returns the live map of the current load; it is replaced, not cleared, on the next reload.
   */
  public synchronized Map<String, SfrPeripheralIRQ> getIrqInfo(){
    return irqMap;
  }
  
  public boolean getHandleSelectionChangedEvents(){
    return fHandleSelectionChanged;
  }
  
  public void setHandleSelectionChangedEvents(boolean handle){
    fHandleSelectionChanged = handle;
  }

  /**
   * Only open projects trigger a reload, and refresh(project) skips it when the project is
   * unchanged; selections that map to no project leave the model as it is.
   */
  @Override
  public void selectionChanged(IWorkbenchPart part, ISelection selection) {
    if (!fHandleSelectionChanged) {
      return;
    }

    //Inform model if selection is changed
    IProject selectedProject = getProjectForSelection(selection);

    if (selectedProject != null && selectedProject.isOpen()) { 
      refresh(selectedProject);
    }
  }
  
  private void notifyListeners(){
    // Iterates the listener list's snapshot array and calls svdModelChanged on each listener.
    for(Object o: fEventListener.getListeners()){
      if(o instanceof ISfrRegisterModelListener){
        ((ISfrRegisterModelListener)o).svdModelChanged();
      }
    }
  }
  
  /**
   *  Force a re-read of the SVD data.
   *  refresh(IProject project) will only do this if a different project is given.   
   */
  public void refresh() {
    // Forced even when currentProject is null, which resets the model to empty and still notifies
    // listeners.
    refresh(currentProject, true);
  }

  /**
   * Refresh if new project or force refresh 
   */
  public void refresh(IProject project) {
    refresh(project, false);
    
  }
  
  public void refresh(IProject project, boolean force) {
    // Objects.equals allows null on either side; currentProject is updated before loading, so
    // listeners see the new project even if its files fail to load.
    if(!Objects.equals(project, currentProject) || force) {
      currentProject = project;
      initRegisterModel(currentProject);
      this.notifyListeners();
    }
  }

  /**
   * Reloads only when the changed project is the current one; project must be non-null because
   * equals is called on it.
   */
  public void propertiesChanged(IProject project) {
    if(project.equals(currentProject)) {
      refresh(currentProject, true);
    }
  }
  
  /**
   * Get the project associated with selection.
   * @return Selected project. Null if no project is selected.
   */
  private IProject getProjectForSelection(ISelection selection){
    
    // Only the first element of a structured selection is used; a launch wins over any resource
    // adaptation of the same element.
    if (selection instanceof StructuredSelection) {
      StructuredSelection ss = (StructuredSelection) selection;
      Object selectedObject = ss.getFirstElement();
      String projectName;

      ILaunch launch = DebugUIPlugin.getLaunch(selectedObject);           

      if (launch != null) {

        // get the launch configuration and from it get the project
        projectName = EMPTY_STRING;
        
         try {
          ILaunchConfiguration launchConfig = launch.getLaunchConfiguration();
          if (null == launchConfig) {
            return null;
          }
          // The project name comes from the CDT launch attribute; a missing launch configuration,
          // empty name or CoreException gives null.
          projectName = launchConfig.getAttribute("org.eclipse.cdt.launch.PROJECT_ATTR", EMPTY_STRING); //$NON-NLS-1$
          if (projectName.isEmpty()) {
            return null;
          }

        } catch (CoreException e) {
           return null;
        }

        // getProject returns a handle even for a project that does not exist; selectionChanged
        // drops such a project because it is not open.
        return ResourcesPlugin.getWorkspace().getRoot().getProject(projectName);
        

      } else if (selectedObject instanceof IAdaptable) {
        // Any element that adapts to a resource yields that resource's project.
        IResource res = ((IAdaptable) selectedObject).getAdapter(IResource.class);
        if (res != null) {
          return res.getProject();
        } else {
          return null;
         }
      }
    } else if (selection instanceof ITextSelection) {
      // A text selection does not name a project itself, so the project comes from the file behind
      // the active editor, when there is one.
      IPartService partService = PlatformUI.getWorkbench().getActiveWorkbenchWindow()
          .getService(IPartService.class);
      if (partService != null) {
        IWorkbenchPart part = partService.getActivePart();
        if (part instanceof IEditorPart) {
          IEditorPart editPart = (IEditorPart) part;
          
          IEditorInput input = editPart.getEditorInput();

          if (input instanceof IFileEditorInput) {
            return ((IFileEditorInput) input).getFile().getProject();            
          }
        }
      }
    }    
    // Other selection kinds, or a null selection, map to no project.
    return null;
  }

  /**
   * Writes a status under the plug-in's id to the plug-in log, attaching the throwable only when
   * one is given.
   */
  private void log(int severity, String message, Throwable e) {
    if (e == null) {
      Activator.getDefault().getLog().log(new Status(severity, "com.st.stm32cube.ide.mcu.sfr", message)); //$NON-NLS-1$
    } else {
      Activator.getDefault().getLog().log(new Status(severity, "com.st.stm32cube.ide.mcu.sfr", message, e)); //$NON-NLS-1$
    }
  }
  
  private void log(int severity, String message) {
    log(severity, message, null);
  }      
}
