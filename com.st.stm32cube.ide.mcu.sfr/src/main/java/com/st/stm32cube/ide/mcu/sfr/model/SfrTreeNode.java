/*
 * A node of the SFR tree: a name, a description, a value, its parent and children, and the
 * templates (unexpanded dim registers) kept beside the children.
 */
package com.st.stm32cube.ide.mcu.sfr.model;

import java.util.ArrayList;
import java.util.List;

public class SfrTreeNode
{
  private String name;
  private String description;
  private final SfrRegisterModel model;
  private SfrTreeNode parent;
  /**
   * Starts as NO_VALUE, so getValue returns a non-null value even before any value is set.
   */
  private SfrHexOrDecimal value = SfrHexOrDecimal.NO_VALUE;
  private final List<SfrTreeNode> children = new ArrayList<>();
  /**
   * Templates are not children: getChildren and hasChildren ignore them, and addTemplate does not
   * set their parent.
   */
  private final List<SfrTreeNode> templates = new ArrayList<>();

  public SfrTreeNode(final String name, final String description, final SfrRegisterModel model)
  {
    this.name = name;
    this.description = description;
    this.model = model;
  }

  public String getName()
  {
    return name;
  }

  public void setName(String name)
  {
    this.name = name;
  }

  public String getDescription()
  {
    return description;
  }

  public void setDescription(String description)
  {
    this.description = description;
  }

  public SfrRegisterModel getModel()
  {
    return model;
  }

  public SfrTreeNode getParent()
  {
    return parent;
  }

  public SfrHexOrDecimal getValue()
  {
    return value;
  }

  public void setValue(SfrHexOrDecimal value)
  {
    this.value = value;
  }

  public List<SfrTreeNode> getChildren()
  {
    // The live list is returned, so callers see later changes and can change the node's children
    // directly.
    return children;
  }

  public void addChild(SfrTreeNode child)
  {
    // The parent is reset but the child is not taken out of any earlier parent's list. Adding the
    // same node twice lists it twice.
    child.parent = this;
    children.add(child);
  }

  public void removeChildren()
  {
    // Only the children are cleared; the removed nodes keep this node as their parent, and
    // templates stay.
    children.clear();
  }

  public boolean hasChildren()
  {
    return !children.isEmpty();
  }

  public List<SfrTreeNode> getTemplates()
  {
    return templates;
  }

  public void addTemplate(SfrTreeNode template)
  {
    templates.add(template);
  }
}
