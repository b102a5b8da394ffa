7isdraw,0
