/*
 * Serializable entry of the mail tree that is either a person or a department: isdepartment
 * chooses which drawable getIconResourceId returns, and a MailUserDept can be attached and read
 * back, though toString leaves it out.
 */
package com.alvavel.oaclient.bean;

import com.alvavel.oaclient.R;

import java.io.Serializable;

public class MailUser implements Serializable {
	public String name;			
	public String realName;		
	public boolean isdepartment;
    public String owndeptcode; // 人员所在的部门code
	
	private MailUserDept dept;
	
	public MailUser() {
		
	}
	
	
	
	@Override
	public String toString() {
		return "MailUser [name=" + name + ", realName=" + realName
				+ ", isdepartment=" + isdepartment + ", owndeptcode="
				+ owndeptcode + "]";
	}



	public MailUserDept getDept() {
		return dept;
	}

	public void setDept(MailUserDept dept) {
		this.dept = dept;
	}

	// mailtree中根据是部门还是人对应的图标 
	public int getIconResourceId() {
		if(isdepartment) return R.drawable.department;
		else return R.drawable.user;		
	}

}
