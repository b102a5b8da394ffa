start:
<9,l,3,8
;
