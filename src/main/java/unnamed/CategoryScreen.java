/*
 * Manages categories on one form that is rebuilt for each view: initForm shows the list, and the
 * insert, edit and delete views replace its items and commands, with the mode field recording
 * which view is shown. commandAction routes each command by that mode. Saving and deleting start a
 * WaitScreen, and onCheck, the process run for it, writes through the CategoryStore and rebuilds
 * the list. In pick mode the list offers only OK and Back; OK loads the selected category into the
 * public current field and asks the parent form to rebuild itself from it. cleanup closes the
 * store when the form is left.
 */
package unnamed;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import root.DSafe;

/**
 * Form for viewing, inserting, updating and deleting a specific category
 */
public final class CategoryScreen extends BaseForm
{

  /**
   * The category edit field
   */
  private TextField categoryField=null;

  /**
   * The description edit field
   */
  private TextField descriptionField=null;

  /**
   * The list of category to display
   */
  private KeyedChoiceGroup categoryList=null;

  /**
   * The category access object
   */
  private CategoryStore store=null;

  /**
   * The current viewed category
   */
  public DataRecord current=null;

  /**
   * Menu Form to return
   */
  private Displayable parentScreen=null;

  /**
   * If the form must return a selected category in an entry
   */
  private boolean pickMode=false;

  /**
   * Group of icons
   */
  private KeyedChoiceGroup iconGroup=null;

  /**
   * Mode of this form (0=list (default),1=insert,2=edit,3=delete)
   */
  private int mode;

  /**
   * Return point form for this form
   */
  private Displayable returnScreen=null;

  /**
   * Create a form for management of categories (no picking)
   * @param safe
   * @param parent
   */
  public CategoryScreen(DSafe safe, Displayable parent)
  {
    // No return screen and pick mode off, so Back from the list always goes to the parent.
    this(safe, parent, null, false);
  }

  /**
   * Create a form for management of categories
   * @param safe
   * @param parent
   * @param returnScreen
   * @param pickMode
   */
  public CategoryScreen(DSafe safe, Displayable parent, Displayable returnScreen, boolean pickMode)
  {
    super(safe, parent, null, " ");
    // The store and an empty record must exist before initForm, which loads the list from the
    // store. On failure the alert is shown and cleanup closes whatever store was opened.
    try
    {
      parentScreen=parent;
      store=new CategoryStore(this.safe);
      current=new DataRecord();
      this.pickMode=pickMode;
      this.returnScreen=returnScreen;
      this.initForm();
    }
    catch(Throwable th)
    {
      MessageAlertForm.getInstance().show(safe, null, th.getMessage(), this.displayable);
      cleanup();
    }
  }

  /**
   * Command listener that implements the UI behaviour for this form
   */
  public final void commandAction(Command comm, Displayable disp)
  {
    boolean callBase=true;
    Displayable to=disp;
    // In pick mode a call with no command acts as OK, so the current selection is picked.
    if(comm==null && this.pickMode)
    {
      comm=cmdMenu;
    }
    if(comm==cmdBack)
    {
      // Back from the list leaves the form, either to the parent or in pick mode to the return
      // screen, and releases the store first. Back from insert, edit or delete only rebuilds the
      // list.
      switch(mode)
      {
        case 0:
          to=this;
          if(!this.pickMode)
          {
            this.displayable=parentScreen;
          }
          else
          {
            this.displayable=returnScreen;
          }
          cleanup(); //Here because we are going out of this form
          break;
        case 2: //from edit
        case 1: //from insert
        case 3: //delete
          to=this;
          displayable=this;
          initForm();
          break;
      }
    }
    else
    {
      if(comm==cmdInsert) //insert
      {
        showInsertForm();
        to=this;
      }
      else
      {
        if(comm==cmdEdit) //edit
        {
          showEditForm(selectedId());
          to=this;
        }
        else
        {
          if(comm==cmdMenu) //select
          {
            // OK in the delete view hands the delete to the WaitScreen. Skipping the default
            // dispatch leaves onCheck to do the delete and redisplay.
            if(!this.pickMode && (mode==3)) //delete action selected
            {
              WaitScreen.getInstance().start(this);
              callBase=false;
            }
            else
            {
            	if(pickMode)
            	{
            		// If loading fails, current becomes null, so the parent rebuilds with no
            		// category. The parent must be a BaseForm; it is shown only if its initForm
            		// returns true, otherwise this form stays.
            		try
            		{
            			loadCategory(this.selectedId());
            		}
        			catch(Throwable th)
        			{
        				current=null;
        			}
            		if(((BaseForm)parentScreen).initForm())
            		{
            			to=parentScreen;
            	    }
            		else
            		{
            			callBase=false;
            		}
            	}
            }
          }
          else
          {
            if(comm==cmdOk) //save action
            {
              // The id text passes through StringUtil.defaultZero before parsing. In insert mode
              // an id of 0 is then rejected by validate.
              current.groupId=Integer.parseInt(StringUtil.defaultZero(categoryField.getString()));
              current.value=descriptionField.getString().trim();
              // The selected icon index is stored in ownerId; initForm later uses it to index the
              // icon array.
              current.ownerId=iconGroup.getSelectedIndex();
              if(this.mode==1)
              {
                current.itemId=-1;
              }
              if(validate(current))
              {
                WaitScreen.getInstance().start(this);
              }
              // The default dispatch is skipped on every save: after a failed validation the alert
              // is shown over this form, which keeps the user's input.
              callBase=false;
            }
            else
            {
              if(comm==cmdDelete) //delete
              {
                showDeleteForm(selectedId());
                to=this;
              }
            }
          }
        }
      }
    }

    //Default behaviour
    if(callBase)
    {
      dispatchCommandTo(comm, to, false);
    }
  }

  /**
   * Specific Validations for this form
   * @param data
   * @return
   */
  private boolean validate(DataRecord data)
  {
    String r=null;
    // Only the first missing field is reported. An insert with id 0 reports the category even if
    // the description is blank too. The label replaces "{F}" in the errRequired text.
    if(mode==1 && data.groupId==0)
    {
      r=safe.getProperty("category");
    }
    else
    {
      if(data.value==null || data.value.trim().equals(""))
      {
        r=safe.getProperty("description");
      }
    }
    if(r!=null)
    {
      MessageAlertForm.getInstance().show(this.safe, null, StringUtil.replace(safe.getProperty("errRequired"), "{F}", r), this);
    }
    return(r==null);
  }

  /**
   * Specific process for the WaitScreen
   * @param ws
   * @return
   */
  public final boolean onCheck(WaitScreen ws)
  {
    boolean r=true;
    try
    {
      if(ws!=null)
      {
        ws.showMessage(safe.getProperty("waitMessage"));
      }
      // A delete always rebuilds and reshows the list. An insert or edit rebuilds it only when
      // persist succeeds, so a failed save keeps the entry view.
      if(mode==3) //delete
      {
        store.delete(current);
        displayable=this;
        this.initForm();
        BaseForm2.show(this.safe, displayable);
      }
      else
      {
        if(mode==2 || mode==1) //edit or insert
        {
          r=persist(current);
          if(r)
          {
            displayable=this;
            this.initForm();
          }
        }
      }
      // The wait screen returns to its owner on both the success path and the exception path.
      if(ws!=null)
      {
        ws.returnToOwner();
      }
    }
    catch(Throwable th)
    {
      r=false;
      if(ws!=null)
      {
        ws.returnToOwner();
      }
      MessageAlertForm.getInstance().show(this.safe, AlertType.ERROR, th.getMessage(), this);
    }
    return(r);
  }

  /**
   * CleanUp implementation to release form
   */
  public final void cleanup()
  {
    if (store!=null)
    {
      store.closeStore();
    }
    current=null;
    super.cleanup();
  }

  /**
   * Persist the form changes
   * @param v
   * @return
   */
  private boolean persist(DataRecord v)
  {
    boolean ret=true;
    EntryData ed=null;
    ed=safe.getControl().profile;
    try
    {
      // For example, if the field shows 7, lastIdA becomes 7 and the profile is saved before the
      // record is inserted.
      if(mode==1) //insert
      {
        // On insert the shown id, which came from nextCategoryId, is stored as the last used counter
        // before the record is written.
        ed.lastIdA=Integer.parseInt(categoryField.getString());
        safe.getControl().saveProfile(ed, false);
        store.insert(v);
      }
      else //edit
      {
        // On edit the profile is saved without changes, then the record is updated.
        safe.getControl().saveProfile(ed, false);
        store.update(v);
      }
    }
    catch(Throwable th)
    {
      ret=false;
      MessageAlertForm.getInstance().show(this.safe, null, th.getMessage(), this);
      if(mode==1)
      {
        ed.lastIdA=Integer.parseInt(categoryField.getString());
      }
    }
    return(ret);
  }

  /**
   * Show the delete form
   * @param id
   */
  private void showDeleteForm(int id)
  {
    String tx;
    try
    {
      setTitle(safe.getProperty("MIDlet-Name")+" - "+safe.getProperty("mnuCategory")+" - "+safe.getProperty("delCmd"));
      super.initForm();
      mode=3;
      // The record must be loaded before the question text is built, because the text uses
      // current.
      loadCategory(id);
      tx=safe.getProperty("category")+":"+current.groupId+" - "+current.value;
      appendItem(new StringItem(safe.getProperty("opDelQuestion"), tx));
      cmdBack=new Command(safe.getProperty("backCmd"), Command.BACK, 1);
      addCommand(cmdBack);
      // OK is installed as cmdMenu, so commandAction reaches the delete through its cmdMenu branch
      // with mode 3.
      cmdMenu=new Command(safe.getProperty("okCmd"), Command.SCREEN, 1);
      addCommand(cmdMenu);
    }
    catch(Throwable th)
    {
      MessageAlertForm.getInstance().show(this.safe, null, th.getMessage(), this.displayable);
    }
  }

  /**
   * Load the current Category
   * @param id
   * @throws DataException
   */
  private void loadCategory(int id) throws DataException
  {
    // An id of 0 or less gives a blank record. Otherwise current serves as the search key with
    // only groupId set, and the record found replaces it. current must not be null here.
    if(id<=0) //new
    {
      current=new DataRecord();
    }
    else
    {
      current.groupId=id;
      current=(DataRecord)store.findFirst(current);
    }
  }

  /**
   * Show the insert form
   */
  private void showInsertForm()
  {
    String[] strings;
    setTitle(safe.getProperty("MIDlet-Name")+" - "+safe.getProperty("mnuCategory")+" - "+safe.getProperty("insCmd"));
    super.initForm();
    mode=1;
    current=new DataRecord();
    // The id is proposed by nextCategoryId and cannot be edited; the user chooses only the description and
    // the icon.
    categoryField=new TextField(safe.getProperty("category"), String.valueOf(safe.getControl().nextCategoryId(store)), 5, TextField.NUMERIC|TextField.UNEDITABLE);
    append(categoryField);
    descriptionField=new TextField(safe.getProperty("description"), "", 20, TextField.INITIAL_CAPS_WORD);
    append(descriptionField);
    safe.getDisplay().setCurrentItem(descriptionField);
    // One blank label per icon makes the choices show only images, and their index is the value
    // kept in ownerId.
    strings=new String[safe.getIcons().length];
    for (int x=0;x<strings.length;x++)
    {
      strings[x]=" ";
    }
    iconGroup=new KeyedChoiceGroup(safe.getProperty("icon"), ChoiceGroup.EXCLUSIVE, strings, safe.getIcons());
    append(iconGroup);
    cmdBack=new Command(safe.getProperty("backCmd"), Command.BACK, 1);
    addCommand(cmdBack);
    cmdOk=new Command(safe.getProperty("saveCmd"), Command.SCREEN, 1);
    addCommand(cmdOk);
  }

  /**
   * Show the edit form
   * @param id
   */
  private void showEditForm(int id)
  {
    String[] strings;
    try
    {
      setTitle(safe.getProperty("MIDlet-Name")+" - "+safe.getProperty("mnuCategory")+" - "+safe.getProperty("editCmd"));
      mode=2;
      super.initForm();
      loadCategory(id);
      categoryField=new TextField(safe.getProperty("category"), String.valueOf(this.current.groupId), 5, TextField.NUMERIC|TextField.UNEDITABLE);
      append(categoryField);
      descriptionField=new TextField(safe.getProperty("description"), this.current.value, 20, TextField.INITIAL_CAPS_WORD);
      append(descriptionField);
      safe.getDisplay().setCurrentItem(descriptionField);
      strings=new String[safe.getIcons().length];
      for (int x=0;x<strings.length;x++)
      {
        strings[x]=" ";
      }
      iconGroup=new KeyedChoiceGroup(safe.getProperty("icon"), ChoiceGroup.EXCLUSIVE, strings, safe.getIcons());
      // Preselects the icon stored in the record, so saving unchanged keeps it.
      iconGroup.setSelectedIndex(current.ownerId, true);
      append(iconGroup);
      cmdBack=new Command(safe.getProperty("backCmd"), Command.BACK, 1);
      addCommand(cmdBack);
      cmdOk=new Command(safe.getProperty("saveCmd"), Command.SCREEN, 1);
      addCommand(cmdOk);
    }
    catch(Throwable th)
    {
      MessageAlertForm.getInstance().show(this.safe, null, th.getMessage(), this.displayable);
    }
  }

  /**
   * List Form initialization
   */
  public final boolean initForm()
  {
    DataRecord[] data=null;
    String title;
    int len=0;
    String[] fields=null;
    Image[] images=null;
    StringBuffer buff=new StringBuffer();
    try
    {
      setTitle(safe.getProperty("MIDlet-Name")+" - "+safe.getProperty("mnuCategory")+" - "+safe.getProperty("listCmd"));
      super.initForm();
      mode=0;
      data=(DataRecord[])store.loadRecords(null);
      if(pickMode)
      {
        title=safe.getProperty("category");
      }
      else
      {
        title=safe.getProperty("list");
      }
      // A null or empty result gives zero entries, which leaves an empty list.
      len=(data!=null?((data.length>0)?data.length:0):0);
      fields=new String[len];
      images=new Image[len];
      // For example, a record with value "Food" and groupId 12 becomes " Food - (12)", shown with
      // icon number ownerId.
      for(int x=0;x<len;x++)
      {
        buff.setLength(0);
        buff.append(" ");
        buff.append(data[x].value);
        buff.append(" - (");
        buff.append(data[x].groupId);
        buff.append(")");
        fields[x]=buff.toString();
        images[x]=safe.getIcons()[data[x].ownerId];
      }
      // The "- (" separator is passed with the entries; selectedId reads the id from the value
      // after it.
      categoryList=new KeyedChoiceGroup(title, ChoiceGroup.EXCLUSIVE, fields, images, "- (");
      append(categoryList);
      safe.getDisplay().setCurrentItem(categoryList);
      cmdBack=new Command(safe.getProperty("backCmd"), Command.BACK, 1);
      addCommand(cmdBack);
      if(!pickMode)
      {
        cmdInsert=new Command(safe.getProperty("insCmd"), Command.SCREEN, 1);
        addCommand(cmdInsert);
        // Edit and delete read the selected entry, so they are offered only when at least one
        // category exists.
        if(len>0)
        {
          cmdEdit=new Command(safe.getProperty("editCmd"), Command.SCREEN, 1);
          addCommand(cmdEdit);
          cmdDelete=new Command(safe.getProperty("delCmd"), Command.SCREEN, 1);
          addCommand(cmdDelete);
        }
      }
      else
      {
        cmdMenu=new Command(safe.getProperty("okCmd"), Command.SCREEN, 1);
        addCommand(cmdMenu);
      }
    }
    catch(Throwable th)
    {
      MessageAlertForm.getInstance().show(this.safe, null, th.getMessage(), this.displayable);
      cleanup();
    }
    // Always false. In pick mode commandAction uses the parent's initForm result, not this one, to
    // decide whether to switch screens.
    return(false);
  }

  /**
   * Current selected category id
   * @return
   */
  private int selectedId()
  {
    String s;
    s=categoryList.getSelectedValue();
    // Drops the last character of the selected value, the ")" that initForm appends after each id,
    // and parses the rest. For example, "12)" gives 12.
    return(Integer.parseInt(s.substring(0, s.length()-1)));
  }
}
