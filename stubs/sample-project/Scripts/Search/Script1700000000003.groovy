List catalogue = ['book', 'pen', 'lamp']
assert catalogue.findAll { it.startsWith('l') } == ['lamp']
