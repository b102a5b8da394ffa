start:
<7,l,2,8
;
